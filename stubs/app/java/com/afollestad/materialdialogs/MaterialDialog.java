// Stand-in for the old material-dialogs library (com.afollestad.materialdialogs), which no registry
// serves with the API this project uses: a plain Dialog with a title, a list or a custom view, and
// positive and negative buttons that call the Callback and dismiss.
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Builds its whole view tree in the constructor from the Builder's fields: the title, then a
 * ListView when an adapter is set (the custom view is then ignored), then the negative and
 * positive buttons. Only the callback is still read through the Builder at click time, so a later
 * change to it takes effect, and each button click dismisses after calling it.
 */
public class MaterialDialog extends Dialog implements View.OnClickListener {

    public interface Callback {
        void onPositive(MaterialDialog dialog);

        void onNegative(MaterialDialog dialog);
    }

    private final Builder mBuilder;
    private ListView mListView;
    private Button mPositive;
    private Button mNegative;

    private MaterialDialog(Builder builder) {
        super(builder.context);
        mBuilder = builder;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        boolean dark = builder.theme == Theme.DARK;
        LinearLayout root = new LinearLayout(builder.context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(dark ? 0xff303030 : Color.WHITE);
        int pad = (int) (16 * builder.context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(builder.context);
        title.setText(builder.title);
        title.setTextSize(20);
        title.setTextColor(builder.titleColor != 0 ? builder.titleColor : (dark ? Color.WHITE : Color.BLACK));
        root.addView(title);
        LinearLayout.LayoutParams content = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        if (builder.adapter != null) {
            mListView = new ListView(builder.context);
            mListView.setAdapter(builder.adapter);
            root.addView(mListView, content);
        } else if (builder.customView != null) {
            root.addView(builder.customView, content);
        }
        LinearLayout buttons = new LinearLayout(builder.context);
        buttons.setGravity(android.view.Gravity.END);
        mNegative = makeButton(buttons, builder.negativeText, builder.negativeColor);
        mPositive = makeButton(buttons, builder.positiveText, builder.positiveColor);
        root.addView(buttons);
        setContentView(root);
    }

    private Button makeButton(LinearLayout parent, CharSequence text, int color) {
        Button b = new Button(mBuilder.context);
        b.setText(text);
        if (color != 0) b.setTextColor(color);
        b.setOnClickListener(this);
        b.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
        parent.addView(b);
        return b;
    }

    @Override
    public void onClick(View v) {
        if (mBuilder.callback != null) {
            if (v == mPositive) mBuilder.callback.onPositive(this);
            else mBuilder.callback.onNegative(this);
        }
        dismiss();
    }

    public ListView getListView() {
        return mListView;
    }

    public View getActionButton(DialogAction which) {
        return which == DialogAction.POSITIVE ? mPositive : mNegative;
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private int titleColor;
        private Theme theme = Theme.LIGHT;
        private ListAdapter adapter;
        private View customView;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private int positiveColor;
        private int negativeColor;
        private Callback callback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int resId) {
            return title(context.getText(resId));
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder titleColor(int color) {
            titleColor = color;
            return this;
        }

        public Builder theme(Theme theme) {
            this.theme = theme;
            return this;
        }

        public Builder adapter(ListAdapter adapter) {
            this.adapter = adapter;
            return this;
        }

        public Builder customView(View view) {
            customView = view;
            return this;
        }

        public Builder positiveText(CharSequence text) {
            positiveText = text;
            return this;
        }

        public Builder negativeText(CharSequence text) {
            negativeText = text;
            return this;
        }

        public Builder positiveColor(int color) {
            positiveColor = color;
            return this;
        }

        public Builder negativeColor(int color) {
            negativeColor = color;
            return this;
        }

        public Builder callback(Callback callback) {
            this.callback = callback;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }
    }
}
