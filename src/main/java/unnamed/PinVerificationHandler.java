package unnamed;

import java.util.Hashtable;

/**
 * Verifies if the entered Pin Is correct.
 */
public final class PinVerificationHandler implements Action {
    
    /**
     * The operation this handler performs.
     */
    private int actionType;
    /**
     * Instantiates a PIN verification facility and sets the instance action
     * type.
     */
    public PinVerificationHandler(int type) {
        actionType = type;
    }  

    /**
     * Only type 106 validates. Any other type does nothing.
     */
    public final void handle(Hashtable request, Hashtable response) {
         switch (actionType) {
            case 106:
                validatePin(request, response);
                break;
            default : 
                break;
        }
    }
    
     private void validatePin(Hashtable request, Hashtable response) {

        String ByteArrayInputKey;
        // "Pin" and "Confirm Pin" hold the names of response fields, not the PIN values.
        ByteArrayInputKey = (String)request.get("Pin");
        String ByteArrayInputKey2;
        ByteArrayInputKey2 = (String)request.get("Confirm Pin");
        
        
        // A missing field fails with code 100 and names the field that was looked up.
        if(!response.containsKey(ByteArrayInputKey)) {
            throw new ServiceException(100L,
                                       "There is no field with name " +ByteArrayInputKey);                    
        }
        
        if(!response.containsKey(ByteArrayInputKey2)) {
            throw new ServiceException(100L,
                                       "There is no field with name " +ByteArrayInputKey2);                    
        }       
        
        String pin = (String)response.get(ByteArrayInputKey);
        String pin2 = (String)response.get(ByteArrayInputKey2);          

      // CONDITION TO CHECK PIN AND CONFIRM PIN MATCHES OR NOT
     if (!pin.equals(pin2)) {
            // The match is exact string equality. A mismatch throws code 100 and nothing is
            // dispatched.
            throw new ServiceException(100L,
                                       "PIN Verification Failed");            
       }        
       
       // Without NextActionId a matching PIN ends here with no dispatch.
       if (request.containsKey("NextActionId")) {
           RequestDispatcher.dispatch(Integer.parseInt((String)request.get("NextActionId")), request);
           
       }  
           
    }            
       
}
