/*
 * A compound input row inflated from view_login_input, whose look and behaviour are chosen by the
 * showType attribute. init reads the attribute once. initShowType then sets the input type, hint,
 * filters, icons and left margin, and checkBtnState shows or hides the clean, eye and function
 * controls depending on whether the field has text. Every edit passes through AfterTextWatcher to
 * the listener and then back into checkBtnState. Taps on the function text go to IInputListener,
 * and for the code type beginCountDown runs a 60-second resend timer on that text.
 */
package com.brasavia.college.login.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.brasavia.college.R;
import com.brasavia.lib_common.utils.DimenUtil;
import com.brasavia.lib_common.utils.InputFliterUtil;
import com.rxjava.rxlife.RxLife;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class InputView extends LinearLayout implements View.OnClickListener {

    /**
     * These constants are compared with the integer read from the showType attribute; an unset
     * attribute counts as PHONE.
     */
    public static final int PHONE = 0, PASSWORD = 1;
    public static final int SCHOOL = 2, NAME = 3;
    public static final int REGISTER_CODE = 4, REGISTER_PHONE = 5, REGISTER_PSW = 6;

    /**
     * Length of the resend countdown, in one-second ticks.
     */
    private static final int COUNT = 60;

    private EditText edt_Input;
    private ImageView iv_start, iv_end, iv_clean;
    private TextView tv_func;
    private View mViewLine;

    private int showType;

    private Disposable mDisposableCountDown;

    private IInputListener mInputListener;

    /**
     * Code-only construction skips init, so nothing is inflated and edt_Input stays null; getText
     * then returns "" and setText does nothing.
     */
    public InputView(Context context) {
        super(context);
    }

    public InputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public InputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        LayoutInflater.from(context).inflate(R.layout.view_login_input, this);
        edt_Input = findViewById(R.id.edt_Input);
        iv_start = findViewById(R.id.iv_start);
        iv_end = findViewById(R.id.iv_end);
        iv_clean = findViewById(R.id.iv_clean);
        tv_func = findViewById(R.id.tv_func);
        mViewLine = findViewById(R.id.view_line);
        // setFilters replaces the whole array, and the NAME and REGISTER_CODE cases replace it
        // again in initShowType, so this filter is not kept for those two types.
        edt_Input.setFilters(new InputFilter[]{
                new InputFliterUtil.EmojiFilter(100)
        });

        // showType must be read before initShowType and checkBtnState, because both branch on it.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.InputView);
        showType = typedArray.getInt(R.styleable.InputView_showType, PHONE);
        typedArray.recycle();

        edt_Input.addTextChangedListener(new AfterTextWatcher());
        // The underline changes color as the field gains or loses focus.
        edt_Input.setOnFocusChangeListener((v, hasFocus) -> mViewLine.setBackgroundColor(Color.parseColor(hasFocus ? "#0299FF" : "#D3DFEF")));
        // These flags keep the keyboard from opening a fullscreen extract editor, for example in
        // landscape.
        edt_Input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);

        iv_clean.setOnClickListener(this);
        iv_end.setOnClickListener(this);
        tv_func.setOnClickListener(this);

        // initShowType runs first so that checkBtnState sees the final controls. For example, an
        // empty PASSWORD field ends with tv_func shown and iv_end hidden.
        initShowType();
        checkBtnState();
    }

    private void initShowType() {
        // dp_58 is kept by every type that makes iv_start visible. PHONE and PASSWORD, which leave
        // it hidden, switch to dp_32.
        int leftMargin = DimenUtil.dp2px(getContext(), R.dimen.dp_58);
        switch (showType) {
            case PHONE:
                edt_Input.setInputType(InputType.TYPE_CLASS_NUMBER);
                edt_Input.setHint(R.string.input_phone);
                leftMargin = DimenUtil.dp2px(getContext(), R.dimen.dp_32);
                break;
            case PASSWORD:
                edt_Input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                edt_Input.setTransformationMethod(PasswordTransformationMethod.getInstance());
                edt_Input.setHint(R.string.input_password);
                leftMargin = DimenUtil.dp2px(getContext(), R.dimen.dp_32);
                tv_func.setText(R.string.forget_password);
                tv_func.setVisibility(View.VISIBLE);
                iv_end.setImageResource(R.drawable.input_password_toggle_selector);
                break;
            case SCHOOL:
                edt_Input.setInputType(InputType.TYPE_CLASS_TEXT);
                edt_Input.setHint(R.string.input_school);
                // Typing is blocked for SCHOOL; its text arrives only through setText.
                edt_Input.setFocusable(false);
                iv_start.setVisibility(View.VISIBLE);
                iv_start.setImageResource(R.mipmap.icon_school);
                break;
            case NAME:
                edt_Input.setInputType(InputType.TYPE_CLASS_TEXT);
                edt_Input.setHint(R.string.input_name);
                // Replaces the default array from init, so only these two filters apply to names.
                edt_Input.setFilters(new InputFilter[]{
                        new InputFliterUtil.EmojiFilter(10),
                        new InputFliterUtil.LengthFilter(10)

                });
                iv_start.setVisibility(View.VISIBLE);
                iv_start.setImageResource(R.mipmap.icon_name);

                break;
            case REGISTER_CODE:
                edt_Input.setInputType(InputType.TYPE_CLASS_NUMBER);
                edt_Input.setHint(R.string.input_code);
                iv_start.setVisibility(View.VISIBLE);
                edt_Input.setFilters(new InputFilter[]{
                        new InputFliterUtil.EmojiFilter(6),
                        new InputFliterUtil.LengthFilter(6)

                });
                iv_start.setImageResource(R.mipmap.icon_checking);
                tv_func.setText(R.string.func_get_code);
                tv_func.setVisibility(View.VISIBLE);
                // tv_func starts disabled and uses the selected-state colors;
                // toggleFuncCodeTextColor switches both states.
                tv_func.setTextColor(createColorStateList());
                tv_func.setOnClickListener(this);
                tv_func.setEnabled(false);

                break;
            case REGISTER_PHONE:
                edt_Input.setInputType(InputType.TYPE_CLASS_NUMBER);
                edt_Input.setHint(R.string.input_phone);
                iv_start.setVisibility(View.VISIBLE);
                iv_start.setImageResource(R.mipmap.icon_phone);
                break;
            case REGISTER_PSW:
                edt_Input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                edt_Input.setHint(R.string.input_set_password);
                iv_start.setVisibility(View.VISIBLE);
                iv_start.setImageResource(R.mipmap.icon_password);
                break;
            default:
                break;
        }

        // This assumes edt_Input is a direct child of a ConstraintLayout in the inflated layout.
        // The params are changed in place during construction, before the first layout pass.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) edt_Input.getLayoutParams();
        layoutParams.leftMargin = leftMargin;

    }

    /**
     * Visibility depends only on whether the field has text. A PASSWORD field that goes from empty
     * to one character hides the function text and shows the eye. SCHOOL and REGISTER_CODE have no
     * case, so they keep what initShowType set.
     */
    private void checkBtnState() {
        boolean has = !TextUtils.isEmpty(edt_Input.getText());
        switch (showType) {
            case PHONE:
                iv_clean.setVisibility(has ? VISIBLE : GONE);
                break;
            case PASSWORD:
                tv_func.setVisibility(has ? GONE : VISIBLE);
                iv_end.setVisibility(has ? VISIBLE : GONE);
                break;
            case NAME:
                iv_clean.setVisibility(has ? VISIBLE : GONE);
                break;
            case REGISTER_PHONE:
                iv_clean.setVisibility(has ? VISIBLE : GONE);
                break;
            case REGISTER_PSW:
                iv_clean.setVisibility(has ? VISIBLE : GONE);
                break;
            default:
                break;
        }

    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.iv_clean) {
            // Clearing also fires the watcher, so the listener receives "" and iv_clean is hidden.
            setText("");
            edt_Input.requestFocus();
        } else if (v.getId() == R.id.iv_end) {
            // A selected eye means the text is shown in the clear, so a tap on a selected eye
            // masks it again and flips the selection. The cursor is moved back to the end after
            // each switch.
            if (showType == PASSWORD) {
                boolean isSelect = iv_end.isSelected();
                if (isSelect) {
                    edt_Input.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    edt_Input.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                edt_Input.setSelection(edt_Input.length());
                iv_end.setSelected(!isSelect);
            }
        } else if (v.getId() == R.id.tv_func) {
            if (mInputListener != null) {
                mInputListener.onClick(this, showType);
            }
        }

    }

    /**
     * Returns the raw, untrimmed text.
     */
    public String getText() {
        return edt_Input != null ? edt_Input.getText().toString() : "";
    }

    /**
     * A null text is ignored. Otherwise the cursor goes to the end, so setText("abc") leaves it at
     * 3.
     */
    public void setText(String text) {
        if (text == null || edt_Input == null) {
            return;
        }
        edt_Input.setText(text);
        edt_Input.setSelection(text.length());
        checkBtnState();
    }

    public EditText getEditText() {
        return edt_Input;
    }

    /**
     * 验证码输入框：按传入状态切换获取验证码按钮的选中与可点击状态
     */
    public void toggleFuncCodeTextColor(boolean enable) {
        if (showType == REGISTER_CODE) {
            tv_func.setSelected(enable);
            tv_func.setEnabled(enable);
        }
    }

    /**
     * Restarting first disposes any running timer, so two timers never write to tv_func at once.
     * The interval emits 0, 1, 2 and so on, one per second: tick 0 shows "60s", tick 59 shows
     * "1s", and tick 60, about 61 s in, re-enables the text, shows the re-send label and stops.
     */
    public void beginCountDown() {
        if (mDisposableCountDown != null && !mDisposableCountDown.isDisposed()) {
            mDisposableCountDown.dispose();
        }
        edt_Input.requestFocus();
        // RxLife ties the timer to this view's lifetime.
        mDisposableCountDown = Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .as(RxLife.as(this))
                .subscribe(aLong -> {
                    if (aLong < COUNT) {
                        //未计时完成 禁止点击
                        tv_func.setEnabled(false);
                        tv_func.setText(String.format(Locale.CHINA, "%ds", (COUNT - aLong)));
                    } else {
                        tv_func.setEnabled(true);
                        tv_func.setText(R.string.func_re_get_code);
                        mDisposableCountDown.dispose();
                    }
                });

    }

    /**
     * Only one listener is held, so setting a new one drops the previous one.
     */
    public void setInputListener(IInputListener listener) {
        mInputListener = listener;
    }

    /**
     * onTextChange fires after every edit. onClick fires only for tv_func and carries showType, so
     * one listener can serve several rows.
     */
    public interface IInputListener {

        void onTextChange(String editText, int showType);

        void onClick(InputView inputView, int showType);
    }


    private class AfterTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The listener receives the new text before the controls' visibility is updated.
            if (mInputListener != null) {
                mInputListener.onTextChange(s.toString(), showType);
            }
            checkBtnState();
        }
    }

    /**
     * ColorStateList takes the first spec that matches. A selected state gets the first color, and
     * the empty spec, which matches any state, must come last so that it acts as the fallback.
     */
    private ColorStateList createColorStateList() {
        int[] colors = new int[]{Color.parseColor("#0299FF"), Color.parseColor("#C4C4C4")};
        int[][] states = new int[2][];
        states[0] = new int[]{android.R.attr.state_selected};
        states[1] = new int[]{};
        return new ColorStateList(states, colors);
    }
}
