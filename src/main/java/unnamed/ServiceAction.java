/*
 * Shows a pending service's name and date on a screen, and on a later action either reloads the
 * log and sends the request again or stores the logged data with its receipt and passes on to the
 * router. showServiceInfo sets the static session that handle reads, so it has to run first.
 */
package unnamed;

import java.util.Hashtable;

public final class ServiceAction implements Action {
  private static ServiceSession session;
  private boolean forceRefresh;
  public ServiceAction(int action) {
	    // Action 102 selects the resend path in handle, and any other value selects the
	    // store-and-route path.
	    this.forceRefresh = (102 == action);
  	}
  
  public final void handle(Hashtable params, Hashtable data) {
	  // The resend path reloads the logged request, sends it again with the session's headers, and
	  // returns without storing, clearing or routing.
	  if (forceRefresh) {
		  session.loadLog();
		  ServiceRequest serviceRequest = new ServiceRequest();
		  serviceRequest.handle(session.headers, data);
		  return;
	  }
	  TypedVector log = session.getLog();
	  TypedVector logFrames = log.getVector(2);
	  TypedVector dataFrame = logFrames.getVector(7);
	  // Frame 7 of the log's vector 2 holds the data to keep, and frame 8 its receipt. If frame 7
	  // is missing, nothing is stored, but the log is still cleared and routing still happens.
	  if (dataFrame != null) {
		  AppSettings.storeRecord(dataFrame);
		  InstrumentStore.saveReceipt(dataFrame, logFrames.getVector(8));
	  }
	  session.clearLog();
	  ActionRouter actionRouter = new ActionRouter();
	  actionRouter.handle(params, data);
  }

  public static final void showServiceInfo(Hashtable headers,
			   Hashtable params) {
    session = ServiceSession.getInstance(headers, params);
    session.user =  AppState.getInstance();
    TypedVector log = session.getLog();
    TypedVector infoScreen = new TypedVector();
    TypedVector sections = new TypedVector();
    TypedVector section = new TypedVector();
    TypedVector lines = new TypedVector();
    TypedVector fields1 = new TypedVector();
    TypedVector fields2 = new TypedVector();
    fields1.addElement(new StringBuffer().append("Service Name :").append(log.getString(4)).toString());
    fields1.addElement(null);
    fields2.addElement(new StringBuffer().append("Date :  ").append(AppSettings.formatDateString(log.getString(1), 6, true)).toString());
    fields2.addElement(null);
    lines.addElement(fields1);
    lines.addElement(fields2);
    section.addElement(lines);
    section.addElement(null);
    sections.addElement(section);
    // The screen vector is two null slots, the int 2, and then one section made of two lines, each
    // line being a label string followed by null.
    infoScreen.addElement(null);
    infoScreen.addElement(null);
    infoScreen.addInt(2);
    infoScreen.addElement(sections);
    ScreenNavigator.instance.showScreen("pending screen", infoScreen);
  }
}
