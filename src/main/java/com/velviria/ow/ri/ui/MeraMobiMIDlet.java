/*
 * Sets up the application: the constructor installs a ScreenFactory as the element fallback
 * factory, createLoader returns an UpgradeAction, and onReady, after the base setup, installs
 * HttpsFallbackConnector as the network service, loads content info and restores a stored user id.
 */
package com.velviria.ow.ri.ui;

import unnamed.AppMidlet;
import unnamed.AppSettings;
import unnamed.AppUpgrader;
import unnamed.ContentHelper;
import unnamed.ElementCreator;
import unnamed.HttpsFallbackConnector;
import unnamed.NetworkService;
import unnamed.RecordStoreManager;
import unnamed.ScreenFactory;
import unnamed.TypedVector;
import unnamed.UpgradeAction;

public class MeraMobiMIDlet extends AppMidlet {
   public MeraMobiMIDlet()
   {
      super();
      ElementCreator.setFallbackFactory( new ScreenFactory() );
   }

   public final AppUpgrader createLoader()
   {
      return new UpgradeAction();
   }

   public final void onReady() {
      super.onReady();
      NetworkService.setInstance(new HttpsFallbackConnector());
      ContentHelper.loadContentInfo();
      TypedVector userIdRecord;
      // The user id is restored only while it is still zero, from the first field of record 1 in
      // User_Id_Store; if that record is missing, the id stays zero.
      if (AppSettings.userId == 0 && (userIdRecord = RecordStoreManager.getRecord("User_Id_Store", 1)) != null) {
         AppSettings.userId = Long.parseLong((String) userIdRecord.elementAt(0));
      }
   }
}
