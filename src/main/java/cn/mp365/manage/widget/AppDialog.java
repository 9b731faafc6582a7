/*
 * A dialog with a title, a message and two buttons, built from the dialog_app layout, whose views
 * are looked up once in the constructor. Each setter returns the dialog so calls can be chained.
 * Each button setter sets the button's text and routes its click to a listener that receives this
 * dialog. bindButton never dismisses the dialog, so the listener decides whether to close it.
 */
package cn.mp365.manage.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.mp365.manage.R;

/**
 * 提示对话框: 标题、内容、确定和取消按钮
 */
public class AppDialog extends Dialog {

    private final TextView titleView;
    private final TextView messageView;
    private final Button positiveButton;
    private final Button negativeButton;

    public AppDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_app);
        titleView = findViewById(R.id.title);
        messageView = findViewById(R.id.message);
        positiveButton = findViewById(R.id.positive);
        negativeButton = findViewById(R.id.negative);
    }

    public AppDialog title(String title) {
        titleView.setText(title);
        return this;
    }

    public AppDialog message(String message) {
        messageView.setText(message);
        return this;
    }

    public AppDialog positiveBtn(String text, OnClickListener listener) {
        bindButton(positiveButton, text, listener);
        return this;
    }

    public AppDialog negativeBtn(String text, OnClickListener listener) {
        bindButton(negativeButton, text, listener);
        return this;
    }

    private void bindButton(Button button, String text, final OnClickListener listener) {
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is not checked when it is bound, so a null listener throws only
                // when its button is clicked.
                listener.onClick(AppDialog.this);
            }
        });
    }

    public interface OnClickListener {
        void onClick(AppDialog dialog);
    }
}
