// Stand-in for the old material-dialogs library (com.afollestad.materialdialogs), which no registry
// serves with the API this project uses: the dialog's light or dark look.
package com.afollestad.materialdialogs;

public enum Theme {
    LIGHT, DARK
}
