/*
 * Stand-in for the code scanner library's view (com.budiyev.android:code-scanner), which no
 * registry serves here. An empty frame with no camera preview; decode(text) is the way a test or
 * run hands it a scanned code.
 */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CodeScannerView extends FrameLayout {
    private CodeScanner codeScanner;

    public CodeScannerView(Context context) {
        super(context);
    }

    /**
     * Its own attributes in attrs go unread, unlike the library's view, which styles its frame
     * from them.
     */
    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CodeScannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    void setCodeScanner(CodeScanner codeScanner) {
        this.codeScanner = codeScanner;
    }

    /**
     * Hands a scanned code to the scanner made with this view. Returns false, delivering nothing,
     * when there is no scanner or its preview is off.
     */
    public boolean decode(String text) {
        return codeScanner != null && codeScanner.decode(text);
    }
}
