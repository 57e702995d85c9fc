package unnamed;

import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * Runs once per version change and removes stale screens and record stores. Names listed in
 * /listoffilesnottoberemoved.txt are never removed by the prefix-based deletes.
 */
public class UpgradeCleaner
{

	//Add files not to be removed if the file exists in the list of files to be removed.
	public TypedVector protectedFiles = readFileList("/listoffilesnottoberemoved.txt");
	/**
	 * This method will run the upgrade operation if the version has been changed.
	 */
	public final void runUpgrade()
	{
		// saveUpgradeRecord must stay after migrateContent. migrateContent reads the previous
		// catalog prefix from index 1 of the upgrade record, and saving first would replace it
		// with the current one.
		if ( needsUpgrade() )
		{
			//perform upgrade operation
			migrateContent();//remove files and migrate content
			removeFilesToRemove();
			saveUpgradeRecord();
			onUpgraded();
		}
	}

	/**
	 * @return true if the current version is newer than the recorded one.
	 */
	public final boolean needsUpgrade()
	{
		// With no upgrade record, as on first install, the upgrade always runs.
		TypedVector upgradeRecordStore = RecordStoreManager.getRecord( "app_upgrade_record_store", 0 );

		if ( upgradeRecordStore == null )
		{
			return true;
		}

		String lastVersion = upgradeRecordStore.getString( 0 );
		String currentVersion = AppMidlet.instance.getAppProperty( "MIDlet-Version" ).trim();

		// Versions are compared as dotted numbers. An equal or earlier version skips the upgrade.
		if ( AppUpgrader.isLater( currentVersion, lastVersion ) )
		{
			return true;
		}

		return false;
	}

	/**
	 * Removes old screens and data and updates the home screen from the list of services to be removed.
	 */
	public void migrateContent()
	{
		// The upgrade record is laid out as [version, catalog prefix], written by
		// saveUpgradeRecord.
		TypedVector upgradeRecordStore = RecordStoreManager.getRecord( "app_upgrade_record_store", 0 );
		String oldCatalogPrefix = "";

		if ( upgradeRecordStore != null )
		{
			oldCatalogPrefix = upgradeRecordStore.getString( 1 );
		}
		// An empty prefix is stored when the catalogPrefix property was absent at the last save.
		// In that case the current property is used instead.
		if ( oldCatalogPrefix.equals( "" ) ) //no upgrade record yet, fall back to the current catalog prefix
		{
			oldCatalogPrefix = AppMidlet.instance.getAppProperty( "catalogPrefix" );
		}
		// getAppProperty returns null for an absent attribute, and then no prefix-based removal
		// happens.
		if ( oldCatalogPrefix != null )
		{
			removeScreenPrefix( oldCatalogPrefix );
			removeStoresWithPrefix( oldCatalogPrefix );
		}
		//Update the home screen using the list of services to be removed
		TypedVector _serviceList = readFileList( "/listofservicestoberemoved.txt" );
		updateHomeScreen( _serviceList );
	}

	/**
	 * Replaces index 2 of the decoded screen entry with itemsVector and stores the result
	 * re-encoded. When the record is not cached by the hash of contentID, the content record is
	 * loaded instead. If neither exists, nothing happens.
	 */
	public final void updateEntry( String screenName, String contentID, TypedVector itemsVector )
	{
		TypedVector screenEntry = RecordStoreManager.getRecord( screenName, AppSettings.hashString( contentID ) );

		if ( screenEntry == null )
		{
			screenEntry = AppSettings.loadContent( screenName, contentID );
		}
		if ( screenEntry != null )
		{
			TypedVector decodedScreenEntry = null;

			// Index 0 of element 3 holds either encoded bytes or an already decoded vector. A
			// failed cast or decode falls back to reading it as a vector.
			try
			{
				decodedScreenEntry = TylvCodec.decode( ( byte[] ) screenEntry.getVector( 3 ).elementAt( 0 ) );
				//if encoded data
			}
			catch ( Exception ex )
			{
				//decoded data
				decodedScreenEntry = screenEntry.getVector( 3 ).getVector( 0 );
			}
			decodedScreenEntry.setElementAt( itemsVector, 2 );

			// The entry is always written back in encoded form.
			screenEntry.getVector( 3 ).setElementAt( TylvCodec.encode( decodedScreenEntry ), 0 );
			AppSettings.storeRecord( screenEntry );
		}
	}


	public final TypedVector readEntry( String storeName, String contentID )
	{

		// Expects element 3 to hold encoded bytes at index 0.
		TypedVector cntSS = AppSettings.loadContent( storeName, contentID );
		cntSS = TylvCodec.decode( ( byte[] ) ( ( TypedVector ) cntSS.elementAt( 3 ) ).elementAt( 0 ) );
		return cntSS;

	}

	public final TypedVector findEntry( String screenName, String contentID )
	{
		// Returns null when the entry is not cached. Unlike updateEntry, it has no fallback to
		// loadContentRecord.
		TypedVector screenEntry = RecordStoreManager.getRecord( screenName, AppSettings.hashString( contentID ) );

		if ( screenEntry != null )
		{
			return TylvCodec.decode( ( byte[] ) screenEntry.getVector( 3 ).elementAt( 0 ) );
		}
		return null;
	}


	/**
	 * Removes all screens with given prefix.
	 */
	public final void removeScreenPrefix( String prefix )
	{
		// An empty prefix matches every screen name. Failures to delete are ignored, so one bad
		// record does not stop the loop.
		TypedVector cvScreens = RecordStoreManager.getRecords( "screen", 0 );

		for ( int i = 0; i < cvScreens.size(); i++ )
		{
			TypedVector cvscrGloabal = ( TypedVector ) cvScreens.elementAt( i );
			//check the screen name starts with the from prefix.
			String screenName = ( String ) cvscrGloabal.elementAt( 0 );
			if ( screenName.startsWith( prefix ) )
			{
				if ( !protectedFiles.contains( screenName ) )
				{
					try
					{
						RecordStoreManager.deleteRecord( "screen", AppSettings.hashString( screenName ) );
					}
					catch ( Exception ex )
					{
					}
				}
			}
		}
	}

	/**
	 * Reads the comma separated list of names from the given resource file.
	 * @return the names, or an empty list if the file cannot be read
	 */
	public final TypedVector readFileList( String fileName )
	{
		byte[] fileContent = null;

		try
		{
			// A missing resource yields an empty list, so nothing is protected or removed by name.
			fileContent = AppSettings.readResource( fileName );
		}
		catch ( ServiceException ex )
		{
			return new TypedVector();
		}

		// Names are split on commas with no trimming here, so they must match stored names
		// exactly.
		String[] files = AppSettings.splitString( new String( fileContent ), "," );

		TypedVector filesVector = new TypedVector();
		for ( int i = 0; i < files.length; i++ )
		{
			filesVector.addElement( files[ i ] );
		}

		return filesVector;
	}

	/**
	 * Removes all rms stores with the prefix specified.
	 */
	public final void removeStoresWithPrefix( String prefix )
	{
		String[] storesWithCarrierPrefix = RecordStore.listRecordStores();
		for ( int i = 0; i < storesWithCarrierPrefix.length; i++ )
		{
			// Only names that start with the prefix and are not listed in protectedFiles are
			// deleted.
			if ( storesWithCarrierPrefix[ i ].startsWith( prefix ) )
			{
				if ( !protectedFiles.contains( storesWithCarrierPrefix[ i ] ) )
				{
					RecordStoreManager.deleteStore( storesWithCarrierPrefix[ i ] );
				}
			}
		}
	}



	/**
	 * Removes items from the homescreen which are present in the homescreen
	 * using a given list.
	 * Moves UNMATCHED items from the new RC to the existing home screen
	 */
	public final void updateHomeScreen( TypedVector removeItemList )
	{
		// Rebuilds the home screen item list. Items whose id is in removeItemList have their service
		// screens and stores removed and are left out. All other items are kept, preferring the
		// new RC version of each.
		String homeScreenTylvType = AppMidlet.instance.getAppProperty( "homescreencontenttype" ).trim();
		String homeScreenTylvID = AppMidlet.instance.getAppProperty( "homescreencontentid" ).trim();
		TypedVector homeScreenEntry = findEntry( homeScreenTylvType, homeScreenTylvID );

		// If no cached home screen exists, the new RC item list is stored as is.
		if ( homeScreenEntry == null )
		{
			//Home screen Content Not Found
			TypedVector newRCCntWS = readEntry( homeScreenTylvType, homeScreenTylvID );
			TypedVector homeScreenItems = newRCCntWS.getVector( AppSettings.childrenSlot );
			updateEntry( homeScreenTylvType, homeScreenTylvID, homeScreenItems );
		}
		else
		{
			TypedVector homeScreenItems = homeScreenEntry.getVector( AppSettings.childrenSlot );
			if ( homeScreenItems == null )
			{
				// no items vector under the item list index
				return;
			}
			else
			{
				TypedVector newRCCntWS = readEntry( homeScreenTylvType, homeScreenTylvID );
				TypedVector newRCItemsVector = newRCCntWS.getVector( 2 );
				TypedVector offlineItemsvector = null;

				TypedVector itemsMovedToHomeScreen = new TypedVector();
				TypedVector itemsNameVectoEntries = new TypedVector();
				for ( int itemCount = 0; itemCount < homeScreenItems.size(); itemCount++ )
				{
					TypedVector itemEntry = homeScreenItems.getVector( itemCount );
					String itemID = ( String ) itemEntry.elementAt( 0 );
					boolean shouldRemoveItem = removeItemList.contains( itemID );
					if ( !shouldRemoveItem )
					{
						//item not in the list: take the matching entry from the new RC
						offlineItemsvector = newRCItemsVector;
						// Only ids found in the new RC are taken here. Ids missing from it are
						// picked up by the first moveUnmatched call below.
						moveMatching( offlineItemsvector, itemID, itemsMovedToHomeScreen, itemsNameVectoEntries, itemEntry );
					}
					else
					{
						//item is in the list: delete its files and data
						removeServices( itemEntry );
					}
				}
				// items from homescreen which are not found in removeItemList
				moveUnmatched( homeScreenItems, itemsMovedToHomeScreen, itemsNameVectoEntries, removeItemList );
				// items from  the new RC which are not found in removeItemList
				moveUnmatched( newRCItemsVector, itemsMovedToHomeScreen, itemsNameVectoEntries, removeItemList );
				updateEntry( homeScreenTylvType, homeScreenTylvID, itemsMovedToHomeScreen );
			}
		}
	}

	/**
	 * Adds each item whose id is neither already moved nor listed. Every other item has its
	 * services removed.
	 */
	public final void moveUnmatched( TypedVector fromVector, TypedVector itemMovedVector, TypedVector itemMovedNameVector, TypedVector removeItemList )
	{
		for ( int i = 0; i < fromVector.size(); i++ )
		{
			TypedVector item = fromVector.getVector( i );
			boolean listedForRemoval = removeItemList.contains( item.elementAt( 0 ) );
			if ( itemMovedNameVector.contains( item.elementAt( 0 ) ) || listedForRemoval )
			{
				removeServices( item );
			}
			else
			{
				itemMovedVector.addElement( item );
				itemMovedNameVector.addElement( item.elementAt( 0 ) );
			}
		}
	}

	public final void moveMatching( TypedVector fromVector, String itemID, TypedVector itemMovedVector, TypedVector itemMovedNameVector, TypedVector itemEntry )
	{
		// Only the first matching id is moved. The moved item's service prefix is also cleared of
		// screens and stores.
		for ( int count = 0; count < fromVector.size(); count++ )
		{
			TypedVector itemVectorOfItem = fromVector.getVector( count );
			String eachItemID = ( String ) itemVectorOfItem.elementAt( 0 );
			if ( eachItemID.equals( itemID ) )
			{
				itemMovedVector.addElement( itemVectorOfItem );
				itemMovedNameVector.addElement( eachItemID );
				removeServices( itemVectorOfItem );
				return;
			}
		}
	}

	/**
	 * Remove services.
	 */
	public final void removeServices( TypedVector itembeingprocessed )
	{

		// Element 3 is the item's action table. Without a "serviceprefix" key nothing is removed.
		Hashtable actions = ( Hashtable ) itembeingprocessed.elementAt( 3 );
		String svcPrefix = ( String ) actions.get( "serviceprefix" );
		if ( svcPrefix != null )
		{
			//removing files related to service by prefix.
			removeScreenPrefix( svcPrefix );
			removeStoresWithPrefix( svcPrefix );
		}
	}


	/**
	 * Stores version of the Midlet to the recordstore on upgrade.
	 */
	public final void saveUpgradeRecord()
	{
		// The record is written as [current version, trimmed catalog prefix or ""], which is the
		// layout needsUpgrade and migrateContent read.
		String currentVersion = AppMidlet.instance.getAppProperty( "MIDlet-Version" ).trim();
		TypedVector upgradeRecordStore = new TypedVector();

		upgradeRecordStore.addElement( currentVersion );
		String oldCatalogPrefix = AppMidlet.instance.getAppProperty( "catalogPrefix" );

		if ( oldCatalogPrefix != null )
		{
			upgradeRecordStore.addElement( oldCatalogPrefix.trim() );
		}
		else
		{
			upgradeRecordStore.addElement( "" );
		}
		RecordStoreManager.saveRecord( "app_upgrade_record_store", 0, upgradeRecordStore );
	}

	public void onUpgraded()
	{
		// extension point, does nothing by default
	}

	/**
	 * Remove the files mentioned in the list of files to be removed.
	 */
	public void removeFilesToRemove()
	{
		// Matches exact names only, not prefixes, and does not consult protectedFiles.
		TypedVector filesToRemove = readFileList( "/listoffilestoberemoved.txt" );
		TypedVector screenStore = RecordStoreManager.getRecords( "screen", 0 );
		for ( int screenCount = 0; screenCount < screenStore.size(); screenCount++ )
		{
			TypedVector eachEntry = ( TypedVector ) screenStore.elementAt( screenCount );
			String name = ( String ) eachEntry.elementAt( 0 );
			if ( filesToRemove.contains( name ) )
			{
				RecordStoreManager.deleteRecord( "screen", AppSettings.hashString( name ) );
			}
		}
		String[] stores = RecordStore.listRecordStores();
		for ( int storCount = 0; storCount < stores.length; storCount++ )
		{
			String eachStore = stores[ storCount ];
			if ( filesToRemove.contains( eachStore ) )
			{
				RecordStoreManager.deleteStore( eachStore );
			}
		}
	}
}
