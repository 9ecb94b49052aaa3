/*
 * Static helpers for persisting and reading the user's email in a private preferences file,
 * checking email syntax, and mapping an index to a display colour. The two email methods must open
 * the same preferences file and key for a saved address to be found again. getColor walks a fixed
 * 13-colour palette, so consecutive indices from 0 to 52 always get different colours, while
 * indices of 52 and above all share one.
 */
package com.alletec.frotasoft.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Patterns;

import com.alletec.frotasoft.Login;

public class AppUtils {

    /**
     * Just returns the saved user email address
     * (or an empty string if there's no saved address)
     *
     * @param context: Activity context
     * @return emailAddress
     */
    public static String getSavedEmail(Context context) {
        SharedPreferences sharedPreferences;
        // The file is named after the Login class's simple name and is private to the app;
        // saveEmail opens the same file, so renaming Login changes the file name and saved
        // addresses are no longer found.
        sharedPreferences = context.getSharedPreferences(Login.class.getSimpleName(), Context.MODE_PRIVATE);
        // A missing key yields the empty-string default.
        String email = sharedPreferences.getString("frotasoftemail", "");
        // Both branches return the stored value, so an unsaved address comes back as an empty
        // string.
        if(email.isEmpty()) {
            return "";
        }else {
            return email;
        }
    }

    /**
     * Saves the user email in the shared preferences.
     *
     * @param context : App main context
     * @param email   : User current email
     */
    public static void saveEmail(Context context, String email) {
        SharedPreferences sharedPreferences;
        sharedPreferences = context.getSharedPreferences(Login.class.getSimpleName(), Context.MODE_PRIVATE);
        // Changes are staged in the editor and take effect only at commit.
        SharedPreferences.Editor sharedPrefEditor = sharedPreferences.edit();
        // Overwrites any earlier address under the same key; a null email removes the key, after
        // which getSavedEmail returns an empty string.
        sharedPrefEditor.putString("frotasoftemail", email);
        // commit() writes the change synchronously on the calling thread before returning.
        sharedPrefEditor.commit();
    }

    /**
     * To check if we have a valid email address
     * @param email : Address to be checked
     * @return : true address is OK, false otherwise
     */
    public static final boolean isValidEmail(String email) {
        // matches() requires the whole string to fit the platform's email pattern, so surrounding
        // spaces fail; a null argument throws NullPointerException.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Returns a color for the given index.
     *
     * @param i : Integer representing whatever you want: counter, position in a list, whatever.
     * @return : Color as an integer
     */
    public static final int getColor(int i) {

        // Cases 1 to 13 define the palette and every later case repeats it with period 13: i=27
        // gives (27-1)%13=0, the same colour as case 1, and i=51 matches case 12.
        int mColor;

        // i is whatever index the caller passes; TravelAdapter passes the raw list position.
        switch (i) {
            case 1:
                mColor = Color.parseColor("#880088");
                break;
            case 2:
                mColor = Color.parseColor("#888800");
                break;
            case 3:
                mColor = Color.parseColor("#008888");
                break;
            case 4:
                mColor = Color.parseColor("#FF3300");
                break;
            case 5:
                mColor = Color.parseColor("#008800");
                break;
            case 6:
                mColor = Color.parseColor("#880000");
                break;
            case 7:
                mColor = Color.parseColor("#000088");
                break;
            case 8:
                mColor = Color.parseColor("#885522");
                break;
            case 9:
                mColor = Color.parseColor("#558822");
                break;
            case 10:
                mColor = Color.parseColor("#225588");
                break;
            case 11:
                mColor = Color.parseColor("#FF0000");
                break;
            case 12:
                mColor = Color.parseColor("#00FF00");
                break;
            case 13:
                mColor = Color.parseColor("#0000FF");
                break;
            case 14:
                // The sequence restarts here: 14 repeats case 1.
                mColor = Color.parseColor("#880088");
                break;
            case 15:
                mColor = Color.parseColor("#888800");
                break;
            case 16:
                mColor = Color.parseColor("#008888");
                break;
            case 17:
                mColor = Color.parseColor("#FF3300");
                break;
            case 18:
                mColor = Color.parseColor("#008800");
                break;
            case 19:
                mColor = Color.parseColor("#880000");
                break;
            case 20:
                mColor = Color.parseColor("#000088");
                break;
            case 21:
                mColor = Color.parseColor("#885522");
                break;
            case 22:
                mColor = Color.parseColor("#558822");
                break;
            case 23:
                mColor = Color.parseColor("#225588");
                break;
            case 24:
                mColor = Color.parseColor("#FF0000");
                break;
            case 25:
                mColor = Color.parseColor("#00FF00");
                break;
            case 26:
                mColor = Color.parseColor("#0000FF");
                break;
            case 27:
                mColor = Color.parseColor("#880088");
                break;
            case 28:
                mColor = Color.parseColor("#888800");
                break;
            case 29:
                mColor = Color.parseColor("#008888");
                break;
            case 30:
                mColor = Color.parseColor("#FF3300");
                break;
            case 31:
                mColor = Color.parseColor("#008800");
                break;
            case 32:
                mColor = Color.parseColor("#880000");
                break;
            case 33:
                mColor = Color.parseColor("#000088");
                break;
            case 34:
                mColor = Color.parseColor("#885522");
                break;
            case 35:
                mColor = Color.parseColor("#558822");
                break;
            case 36:
                mColor = Color.parseColor("#225588");
                break;
            case 37:
                mColor = Color.parseColor("#FF0000");
                break;
            case 38:
                mColor = Color.parseColor("#00FF00");
                break;
            case 39:
                mColor = Color.parseColor("#0000FF");
                break;
            case 40:
                mColor = Color.parseColor("#880088");
                break;
            case 41:
                mColor = Color.parseColor("#888800");
                break;
            case 42:
                mColor = Color.parseColor("#008888");
                break;
            case 43:
                mColor = Color.parseColor("#FF3300");
                break;
            case 44:
                mColor = Color.parseColor("#008800");
                break;
            case 45:
                mColor = Color.parseColor("#880000");
                break;
            case 46:
                mColor = Color.parseColor("#000088");
                break;
            case 47:
                mColor = Color.parseColor("#885522");
                break;
            case 48:
                mColor = Color.parseColor("#558822");
                break;
            case 49:
                mColor = Color.parseColor("#225588");
                break;
            case 50:
                mColor = Color.parseColor("#FF0000");
                break;
            case 51:
                mColor = Color.parseColor("#00FF00");
                break;
            // Zero, negative indices and anything above 51 all get the same colour as cases 13, 26
            // and 39, so from 52 on every index shares one colour.
            default:
                mColor = Color.parseColor("#0000FF");
                break;
        }
        // parseColor runs on every call; the result is an ARGB int with full alpha since the
        // strings give no alpha.
        return mColor;
    }
}
