/*
 * Activates (action 223), deactivates (224) or refreshes (225) a downloadable service, chosen by
 * the constructor's action id. handle checks the request, sets a progress label and hands over to
 * the superclass. execute fetches content into currentContent and then writes or deletes
 * record-store entries, and onResponse shows the result or re-dispatches the current screen.
 * screenItems holds the screen record ids that rollbackScreen deletes when a step fails. Failures
 * end in a ServiceException with code 181, or keep code 180 when memory ran out.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ServiceSwapAction extends AsyncCommand
{
  private int actionId;
  private String incompatibleServiceKey;
  public TypedVector currentServices;
  public TypedVector pendingServices;
  public TypedVector currentContent;
  /**
   * Request key that marks a retried request; handle removes it and then skips every check.
   */
  public static String retryActionKey;
  /**
   * Hashed ids of screen records; rollbackScreen deletes exactly these.
   */
  public TypedVector screenItems;

  public ServiceSwapAction(int actionId)
  {
    this.actionId = actionId;
    this.incompatibleServiceKey = "incompatibleService";
    this.screenItems = new TypedVector();
  }

  public final void handle(Hashtable requestParams, Hashtable responseData)
  {
    // A request carrying the retry marker goes straight to super.handle with no checks and no
    // label; the marker is removed, so the next pass is checked again.
    if (!consumeRetryMarker(requestParams)) {
      // With applicationId A, version 1, detachedItemPk P and dsdAppVersion 3 this gives A\1\P\3;
      // the download path drops the last part, giving A\1\P.
      responseData.put("contentAccessPath", AppSettings.applicationId + "\\" + AppSettings.middletVersion + "\\" + responseData.get("detachedItemPk") + "\\" + responseData.get("dsdAppVersion"));
      responseData.put("dsdAppDownloadPath", AppSettings.applicationId + "\\" + AppSettings.middletVersion + "\\" + responseData.get("detachedItemPk"));
      switch (this.actionId)
      {
      case 223:
        // Returning here skips super.handle, so the command does not run after a failed check.
        if (!checkServiceAvailable(requestParams, responseData)) return;
        requestParams.put("Label", "Activating " + requestParams.get("detachedItemPk"));
        break;
      case 224:
        String str = "Deactivating ";
        // The missing-item check runs before the inactive check. Both set the same label.
        if (!setDeactivateLabel(requestParams, responseData, str))
          return;
        if (!checkNotInactive(requestParams, responseData, str))
          return; break;
      case 225:
        // An action id outside 223 to 225 sets nothing here but still reaches super.handle.
        requestParams.put("Screen Id", ScreenNavigator.instance.currentScreen().screenName);
      }

    }
    super.handle(requestParams, responseData);
  }

  private boolean checkNotInactive(Hashtable requestParams, Hashtable responseData, String label)
  {
    String serviceStatus;
    if ((serviceStatus = (String)responseData.get("serviceStatus")).toUpperCase().equals("INACTIVE")) {
      MessageScreen localMessageScreen = new MessageScreen("Info", 1, "This service is already disabled. To Activate this service select Open from Options.", 1);

      ScreenNavigator.instance.switchScreen(localMessageScreen);
      return false;
    }
    requestParams.put("Label", label + responseData.get("detachedItemPk"));
    return true;
  }

  private boolean setDeactivateLabel(Hashtable requestParams, Hashtable responseData, String label)
  {
    if ((responseData == null) || ((String)responseData.get("detachedItemPk") == null)) { MessageScreen localMessageScreen = new MessageScreen("Info", 1, "No Service Found", 1);

      ScreenNavigator.instance.switchScreen(localMessageScreen);
      return false;
    }

    requestParams.put("Label", label + responseData.get("detachedItemPk"));
    return true;
  }

  private boolean consumeRetryMarker(Hashtable requestParams)
  {
    // Hashtable.remove returns the old value, so this tests and clears the marker in one step.
    if (requestParams.remove(retryActionKey) != null) return true;
    return false;
  }

  private boolean checkServiceAvailable(Hashtable requestParams, Hashtable responseData)
  {
    if (requestParams.containsKey(this.incompatibleServiceKey)) {
      MessageScreen localMessageScreen = new MessageScreen("Info", 1, "Requested Service cannot be access from your current application.Please Upgrade your application.", 1);

      ScreenNavigator.instance.switchScreen(localMessageScreen);
      return false;
    }
    if ((responseData == null) || (responseData.size() == 0)) {
      MessageScreen localMessageScreen = new MessageScreen("Info", 1, "No Item found.", 1);

      ScreenNavigator.instance.switchScreen(localMessageScreen);
      return false;
    }
    return true;
  }

  public final void onResponse(Hashtable requestParams, Hashtable connectionInfo)
    throws Exception
  {
    switch (this.actionId)
    {
    case 223:
      String message = requestParams.get("detachedItemPk") + " is active.";
      // The message's menu is built from request code 220.
      showInfo(message, RequestDispatcher.buildRequest(220, requestParams));
      break;
    case 224:
      // Unlike action 223, the item name comes from the second table, and the menu is built from
      // request code 2.
      showInfo(connectionInfo.get("detachedItemPk") + " has been disabled", RequestDispatcher.buildRequest(2, requestParams));

      break;
    case 225:
      // Screen Id, Content Type and Content Id are switched to the current screen's values for
      // dispatch 5; only Content Type is put back afterwards, so the other two keep the
      // current-screen values.
      String previousContentType = (String)requestParams.get("Content Type");
      requestParams.put("Screen Id", requestParams.get("currentScreenId"));
      requestParams.put("Content Type", requestParams.get("currentScreenContentType"));
      requestParams.put("Content Id", requestParams.get("currentScreenContentId"));
      RequestDispatcher.dispatch(5, requestParams);
      requestParams.put("Content Type", previousContentType);
    }
  }

  public final void execute(Hashtable requestParams, Hashtable connectionInfo)
    throws Exception
  {
    // Each branch fetches first because finishSwap, reloadServices and refreshContent all read the
    // currentContent that fetchContent sets; other action ids do nothing.
    switch (this.actionId)
    {
    case 223:
      putServiceTypes(requestParams);
      fetchContent(requestParams, connectionInfo);
      finishSwap(requestParams);
      break;
    case 224:
      putServiceTypes(requestParams);
      fetchContent(requestParams, connectionInfo);
      reloadServices(requestParams);
      break;
    case 225:
      collectExistingServices(requestParams);
      fetchContent(requestParams, connectionInfo);
      refreshContent();
      break;
    }
  }

  public final void showInfo(String text, TypedVector menu)
  {
    MessageScreen messageScreen = new MessageScreen("Info", 1, text, menu, null, 1);

    messageScreen.show();
  }

  public final int getScreenCode() {
    return this.actionId;
  }

  private void refreshContent() {
    AppSettings.saveRecords(this.currentContent);
  }

  private void collectExistingServices(Hashtable requestParams) {
    TypedVector records = AppSettings.getRecordItem((String)requestParams.get("currentScreenContentType"), (String)requestParams.get("currentScreenContentId"), Integer.parseInt(ServiceActionHandler2.existingServicesCount));

    String services = "";
    String statuses = "";

    if (records != null) {
      for (int i = 0; i < records.size(); i++) {
        String serviceId = (String)records.getVector(i).getHashtable(3).get("detachedItemPk");

        String status = (String)records.getVector(i).getHashtable(3).get("serviceStatus");

        // Each id and status ends with a comma: records A ACTIVE and B INACTIVE give A,B, and
        // ACTIVE,INACTIVE,; no records leave both as empty strings.
        services = services + serviceId + ",";
        statuses = statuses + status + ",";
      }
    }
    requestParams.put("existingServices", services);
    requestParams.put("existingServicesStatus", statuses);
  }

  private void reloadServices(Hashtable requestParams)
  {
    ScreenNavigator.instance.collectScreenParams();
    // The payload bytes sit at element 0 of currentContent[0][3]; once decoded, element 0 is the
    // current services, 1 the pending services and 2 the catalog entries.
    TypedVector encodedPayload = this.currentContent.getVector(0).getVector(3);

    TypedVector payload = TylvCodec.decode(encodedPayload.getBytes(0));

    this.currentServices = payload.getVector(0);
    this.pendingServices = payload.getVector(1);

    TypedVector catalogEntries = payload.getVector(2);
    // Both catalog entries are updated before any reordering; a failure rolls back and throws, so
    // moveServiceToEnd is not reached.
    retryAdd(catalogEntries, 0, true);
    retryAdd(catalogEntries, 1, true);
    // The service being disabled is moved to the end of catalog entry 1's list, keyed by the
    // detachedItemPk in its metadata table.
    moveServiceToEnd(catalogEntries.getVector(1).getString(1), catalogEntries.getVector(1).getString(2), (String)catalogEntries.getVector(1).getVector(4).getHashtable(3).get("detachedItemPk"));

    // screenItems is appended to, not reset, so ids collected earlier on this instance are deleted
    // too.
    Enumeration enumeration = this.currentServices.elements();
    while (enumeration.hasMoreElements()) {
      TypedVector service = (TypedVector)enumeration.nextElement();
      this.screenItems.addLong(AppSettings.hashString(service.getString(0)));
    }

    // Deactivation deletes the services' screen records and then every pending service record,
    // from the last down to the first.
    rollbackScreen();
    removeServicesFrom(this.pendingServices, this.pendingServices.size() - 1);
  }

  private void putServiceTypes(Hashtable requestParams) {
    requestParams.put("dsdExistingServicesType", AppMidlet.instance.getAppProperty("dsdcontenttype").trim());

    requestParams.put("dsdExistingServicesId", AppMidlet.instance.getAppProperty("dsdcontentid").trim());
  }

  private void fetchContent(Hashtable params, Hashtable responseMap) throws Exception
  {
    TypedVector typedVector = new TypedVector();
    // An existing Server Action Name is kept unchanged; only a missing one gets the default
    // GetContentAction.1.
    if (params.containsKey("Server Action Name"))
    {
      params.put("Server Action Name", params.get("Server Action Name"));
    }
    else {
      params.put("Server Action Name", "GetContentAction.1");
    }
    params.put("contentAccessPath", AppSettings.applicationId + "\\" + AppSettings.middletVersion);

    typedVector.addElement(params.get("Content Type"));
    typedVector.addElement(params.get("Content Id"));
    typedVector.addElement(AppSettings.applicationId);
    typedVector.addElement(AppSettings.middletVersion);
    typedVector.addElement(params);
    typedVector.addElement(responseMap);

    typedVector = BlockingActionRunner.request(params, typedVector);

    BlockingActionRunner.signalDone();
    // A caller that puts a Result key in the request gets the whole reply back in it.
    if (params.containsKey("Result")) {
      params.put("Result", typedVector);
    }
    this.currentContent = typedVector.getVector(0);
  }

  private void finishSwap(Hashtable requestParams) {
    TypedVector encodedPayload = this.currentContent.getVector(0).getVector(3);

    TypedVector payload = TylvCodec.decode(encodedPayload.getBytes(0));

    this.currentServices = payload.getVector(0);
    this.pendingServices = payload.getVector(1);

    TypedVector catalogEntries = payload.getVector(2);
    // addAllServices resets and fills screenItems, so a later failure in addServices or retryAdd
    // rolls back exactly these screens.
    addAllServices(this.currentServices);
    addServices(this.pendingServices);
    retryAdd(catalogEntries, 0, true);
    retryAdd(catalogEntries, 1, true);
    rewriteServices(catalogEntries.getVector(1).getString(1), catalogEntries.getVector(1).getString(2), catalogEntries.getVector(1).getVector(4).getString(0));

    setSelectedItem(catalogEntries);

    AppSettings.storeRecord(this.currentContent.getVector(1));
  }

  private void setSelectedItem(TypedVector typedVector) {
    // The field requestParams is set to the metadata table at [1][4][3] of the catalog entries,
    // the same table moveServiceToEnd reads detachedItemPk from.
    requestParams = typedVector.getVector(1).getVector(4).getHashtable(3);
  }

  private void moveServiceToEnd(String contentId, String contentType, String detachedItemPk)
  {
    TypedVector content = ContentHelper.loadContent(contentId, contentType);
    TypedVector contentData = content.getVector(3);
    TypedVector services = contentData.getVector(0).getVector(2);
    // The list is content[3][0][2]; with A, B, C and B selected it becomes A, C, B. If the id is
    // absent (-1), the list is saved unchanged.
    int i = ContentHelper.indexOfDetachedItem(services, detachedItemPk);

    if (i != -1) {
      TypedVector service = services.getVector(i);
      services.removeElementAt(i);
      services.addElement(service);
    }
    contentData.getVector(0).setElementAt(services, 2);
    RecordStoreManager.saveRecord(contentId, AppSettings.hashString(contentType), content);
  }

  // Active services first, the selected one last among them, then the inactive ones.
  private void rewriteServices(String contentId, String contentType, String detachedItemPk)
  {
    TypedVector content = ContentHelper.loadContent(contentId, contentType);
    TypedVector contentData = content.getVector(3);
    TypedVector services = contentData.getVector(0).getVector(2);
    TypedVector activeServices = new TypedVector();
    TypedVector inactiveServices = new TypedVector();
    TypedVector selectedService = new TypedVector();

    // ACTIVE and not selected goes to the active list, and INACTIVE goes to the inactive list even
    // when selected. A selected service with any other status is kept aside, and a non-selected
    // one with another status is dropped. Statuses are compared case-sensitively.
    for (int i = 0; i < services.size(); i++) {
      TypedVector service = services.getVector(i);
      if ((service.getHashtable(3).get("serviceStatus").equals("ACTIVE")) && (!service.getString(0).trim().equals(detachedItemPk))) {
        activeServices.addElement(service);
      } else if (service.getHashtable(3).get("serviceStatus").equals("INACTIVE")) {
        inactiveServices.addElement(service);
      }
      else if (service.getString(0).trim().equals(detachedItemPk)) {
        selectedService = service;
      }
    }
    // With no matching id, an empty TypedVector is appended in its place. Example: A ACTIVE, S
    // ACTIVE selected and I INACTIVE become A, S, I.
    activeServices.addElement(selectedService);

    ContentHelper.copyItems(inactiveServices, activeServices);

    contentData.getVector(0).setElementAt(activeServices, 2);
    RecordStoreManager.saveRecord(contentId, AppSettings.hashString(contentType), content);
  }

  private void addServices(TypedVector typedVector)
  {
    // Each entry holds the content id at 0, the content type at 1 (hashed into the record key) and
    // encoded record bytes at 2.
    for (int i = 0; i < typedVector.size(); i++) {
      TypedVector entry = typedVector.getVector(i);
      TypedVector record = TylvCodec.decode(entry.getBytes(2));
      String contentId = entry.getString(0);
      long recordKey = AppSettings.hashString(entry.getString(1));
      try
      {
        RecordStoreManager.saveRecord(contentId, recordKey, record);
      }
      catch (ServiceException localAppException)
      {
        // Out-of-memory (code 180) is rethrown with a hint. Other ServiceException codes are rolled
        // back and fail as any other error.
        if (localAppException.code == 180L) {
          localAppException.addDetail("Requested Service could not be added due to Insufficent Memory on device. Please disable any active service to access this service.");
          rollbackScreen();
          // removeServicesFrom deletes entries i down to 0, so the failed entry and every one
          // already saved are removed.
          removeServicesFrom(typedVector, i);
          throw localAppException;
        }
        rollbackScreen();
        removeServicesFrom(typedVector, i);
        throwProcessingError(localAppException);

      }
      catch (Exception localException)
      {
        rollbackScreen();
        removeServicesFrom(typedVector, i);
        throwProcessingError(localException);
      }
    }
  }

  private void rollbackScreen() {
    deleteScreens(this.screenItems);
  }

  private void deleteScreens(TypedVector typedVector) {
    try {
      RecordStoreManager.deleteRecords("screen", typedVector);
    } catch (Exception localException) {
    }
  }

  private void throwProcessingError(Exception e) {
    rethrowAsError(e, "Some problem has occured while processing the requested service. Please try again later.");
  }

  private void rethrowAsError(Exception e, String suggestion)
  {
    // The message is the suggestion, a space, then ServiceException.describeCause of the cause. It
    // is thrown with no throws clause, so ServiceException is unchecked and callers never continue
    // past this.
    throw new ServiceException(181L, suggestion + " " + ServiceException.describeCause(e));
  }

  private void addAllServices(TypedVector typedVector)
  {
    this.screenItems = new TypedVector();
    TypedVector screenRecords = new TypedVector();
    Enumeration enumeration = typedVector.elements();
    while (enumeration.hasMoreElements()) {
      TypedVector service = (TypedVector)enumeration.nextElement();
      // Element 1 of each service is its encoded screen record and element 0, hashed, is its
      // record id; both lists stay in the same order for saveRecordsWithIds.
      screenRecords.addElement(TylvCodec.decode(service.getBytes(1)));
      this.screenItems.addLong(AppSettings.hashString(service.getString(0)));
    }
    try {
      RecordStoreManager.saveRecordsWithIds("screen", this.screenItems, screenRecords);
    } catch (ServiceException localAppException) {
      // Like addServices, only code 180 is rethrown. Other ServiceException codes fail as any other
      // error.
      if (localAppException.code == 180L) {
        localAppException.addDetail("Requested Service could not be added due to Insufficent Memory on device. Please disable any active service to access this service.");
        rollbackScreen();
        throw localAppException;
      }
      rollbackScreen();
      throwProcessingError(localAppException);
    } catch (Exception localException) {
      rollbackScreen();
      throwProcessingError(localException);
    }
  }

  private void removeServicesFrom(TypedVector typedVector, int position) {
    // Counts down from position to 0 inclusive; position -1, from an empty list, deletes nothing.
    // Each delete error is ignored so the rest still run.
    for (int i = position; i >= 0; i--) {
      String contentId = typedVector.getVector(i).getString(0);
      String contentType = typedVector.getVector(i).getString(1);
      try {
        RecordStoreManager.deleteRecord(contentId, AppSettings.hashString(contentType));
      }
      catch (Exception localException) {
      }
    }
  }

  private void toggleFlag(TypedVector typedVector, int i) {
    TypedVector entry = typedVector.getVector(i);
    TypedVector flagRecord = entry.getVector(3).getVector(0);

    // Element 5 of the flag record flips between 0 and 1 and is saved; any other value is left as
    // is.
    if (flagRecord.getShort(5) == 0) {
      flagRecord.setElementAt(new Short((short)1), 5);
      AppSettings.updateRecord(flagRecord);
    } else if (flagRecord.getShort(5) == 1) {
      flagRecord.setElementAt(new Short((short)0), 5);
      AppSettings.updateRecord(flagRecord);
    }
  }

  private void retryAdd(TypedVector typedVector, int i, boolean cleanup) {
    try {
      AppSettings.updateRecord(typedVector.getVector(i));
    } catch (Exception localException) {
      if (cleanup) {
        rollbackScreen();
        removeServicesFrom(this.pendingServices, this.pendingServices.size() - 1);

        // Each earlier entry, already saved, gets its flag flipped from i-1 down to 0: a failure
        // at entry 1 flips entry 0, and one at entry 0 flips none.
        for (int j = i - 1; j >= 0; j--) {
          try {
            toggleFlag(typedVector, j);
          } catch (Exception localException2) {
          }
        }
        throwProcessingError(localException);
      }
    }
  }

  static
  {
    retryActionKey = "retryAction";
  }
}
