/*
 * A dialog from the dialog_progress layout that shows one value both on a progress bar and as
 * percent text.
 */
package cn.mp365.manage.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.mp365.manage.R;

/**
 * 下载进度对话框: 进度条和百分比
 */
public class ProgressDialog extends Dialog {

    private final ProgressBar progressBar;
    private final TextView progressText;

    public ProgressDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_progress);
        progressBar = findViewById(R.id.progress_bar);
        progressText = findViewById(R.id.progress_text);
    }

    /**
     * Expects a percent: 42 sets the bar to 42 and the text to "42%". The value is not clamped
     * here.
     */
    public void setProgress(int progress) {
        progressBar.setProgress(progress);
        progressText.setText(progress + "%");
    }
}
