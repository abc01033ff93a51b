// Stand-in for the old material-dialogs library (com.afollestad.materialdialogs), which no registry
// serves with the API this project uses: names the dialog's action buttons.
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE, NEGATIVE
}
