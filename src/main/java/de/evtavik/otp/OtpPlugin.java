/*
 * Cordova entry point that exposes encrypt and decrypt actions to JavaScript, building a new Otp
 * for each call from the key, input and output paths.
 */
package de.evtavik.otp;

import android.os.Build;

import androidx.annotation.RequiresApi;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class OtpPlugin  extends CordovaPlugin {
    @Override
    @RequiresApi(api = Build.VERSION_CODES.O)
    public boolean execute(final String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Arguments are read by position: key path first, then input path, then output path.
        String keyPath = args.getString(0);
        String inPath = args.getString(1);
        String outPath = args.getString(2);

        Otp otp = new Otp(inPath, outPath, keyPath);

        if(action.equals("encrypt")){
            try {
                otp.encrypt();
                callbackContext.success("encoded");
            } catch (Exception e) {
                // Failures go through the success callback as "error" followed by the exception
                // message.
                callbackContext.success("error" + e.getMessage());
            }
            return true;
        }else if(action.equals("decrypt")){
            try {
                String result = otp.decrypt();
                callbackContext.success("decrypted: " + result);
            } catch (Exception e) {
                callbackContext.success("error" + e.getMessage());
            }
            return true;
        }
        // Returning false tells Cordova that the action is not handled.
        return false;
    }
}
