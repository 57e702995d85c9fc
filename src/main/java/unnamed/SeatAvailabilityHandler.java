package unnamed;

import java.util.Hashtable;

/**
 * Checks the seat availability flags returned by the server and dispatches
 * the next action.
 */
public final class SeatAvailabilityHandler implements Action {

    /**
     * Looks at parameters returned from server for SEAT_LAYOUT_AVAILABLE and
     * IS_SEAT_AVAILABLE.
     *
     * @param request Base request from the Screen
     * @param response Response from Server
     */
    public final void handle(Hashtable request, Hashtable response) {
        // Both flags are compared with equals, so IS_SEAT_AVAILABLE must always be in the
        // response, and SEAT_LAYOUT_AVAILABLE must be there whenever the seat is available.
        String seatLayoutExists = (String)response.get("SEAT_LAYOUT_AVAILABLE");
        String currentSeatAvailable = (String)response.get("IS_SEAT_AVAILABLE");

        // An unavailable seat stops here and shows the request's own error text. Nothing is
        // dispatched.
        if (currentSeatAvailable.equals("N")) {
            MessageScreen error =
                new MessageScreen("Error", 1,
                                  (String)request.get("errorMessage"), 2);
            error.show();
            return;
        } else if (seatLayoutExists.equals("N")) {
            // With no layout, the request is pointed at the message screen ids before action 3 is
            // dispatched, once.
            request.put("Screen Id", request.get("Message Screen Id"));
            request.put("Content Type", request.get("Message Screen Content Type"));
            request.put("Content Id", request.get("Message Screen Content Id"));
            RequestDispatcher.dispatch(3, request);
            return;
        } else if (request.get("After Validation ActionId") != null) {
            // The stored id must be a numeric string. The return keeps the dispatch of action 3
            // below from also running.
            RequestDispatcher.dispatch(Integer.parseInt((String)
                                                        request.get("After Validation ActionId")), request);
            return;
        }
        RequestDispatcher.dispatch(3, request);
    }
}
