/*
 * Checks a string against Android's built-in email address pattern.
 */
package com.ellarix.ilearnmore_campus.database;

import android.util.Patterns;

public final class EmailValidator {

    public boolean isValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
