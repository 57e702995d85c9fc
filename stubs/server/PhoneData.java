// Stands for the server's "phone" screen and its content: a list whose items fire the phone
// features (10 send an SMS, with an ad id so the click is logged; 9 call; 11 open a web page;
// 315 first exit). Reached from the services menu's "Phone" item (21, content phone/main).
package server;

import static server.ServerData.*;

import unnamed.TylvCodec;
import unnamed.TypedVector;

final class PhoneData {

    static void add(ServerData data, TypedVector screens) {
        TypedVector packets = v(
                packet(10, h("SMS_NUMBER", "9800000001", "SMS_TEXT", "Recharge 100",
                        "AD_ID", "1", "AD_TYPE", "1", "AD_LOCATION", "4")),
                packet(9, h("PHONE_NUMBER", "18002000")),
                packet(11, h("URL", "http://www.appvendor.example/offers", "SHOULD_CLOSE", "false")),
                packet(315, null));
        TypedVector menu = v("Nothing here", "Phone", v(
                item("Send SMS", "Recharge by SMS"),
                item("Call", "Customer care"),
                item("Offers", "Open the web page"),
                item("Exit", "Leave the program")), null);
        TypedVector phone = v("phone", s(1),
                v(v("Select", packet(7, null)), v("Back", packet(2, null))),
                v(v(i(9), label("Phone"))),
                v(v(i(3), list(0, packets))),
                null);
        screens.addElement(v("phone", TylvCodec.encode(phone)));
        data.contents.put("phone/main", v(v("phone", "main", i(0), v(TylvCodec.encode(menu)))));
    }
}
