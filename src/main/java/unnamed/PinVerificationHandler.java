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

        String pinField;
        // "Pin" and "Confirm Pin" hold the names of response fields, not the PIN values.
        pinField = (String)request.get("Pin");
        String confirmPinField;
        confirmPinField = (String)request.get("Confirm Pin");
        
        
        // A missing field fails with code 100 and names the field that was looked up.
        if(!response.containsKey(pinField)) {
            throw new ServiceException(100L,
                                       "There is no field with name " +pinField);                    
        }
        
        if(!response.containsKey(confirmPinField)) {
            throw new ServiceException(100L,
                                       "There is no field with name " +confirmPinField);                    
        }       
        
        String pin = (String)response.get(pinField);
        String confirmPin = (String)response.get(confirmPinField);          

      // CONDITION TO CHECK PIN AND CONFIRM PIN MATCHES OR NOT
     if (!pin.equals(confirmPin)) {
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
