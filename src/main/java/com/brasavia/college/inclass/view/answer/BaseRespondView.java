/*
 * Abstract base for one answer view. Its two-argument constructor calls initView, which must build
 * mRootView, then adds that root to this layout. Subclasses bind an AnswerViewInfo in
 * onCreateView, build results in getRespondResult and mark correct answers in setCorrectAnswer.
 * setTouchable enables or blocks all touch input from a question's state, and onAnswerClick passes
 * changes to the registered listener.
 */
package com.brasavia.college.inclass.view.answer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brasavia.college.inclass.interfaces.IRespondChangeListener;
import com.brasavia.college.inclass.model.AnswerResultInfo;
import com.brasavia.college.inclass.model.AnswerViewInfo;
import com.brasavia.college.inclass.model.NsUploadFile;
import com.brasavia.college.inclass.model.QuestionCmdBean;
import com.brasavia.lib_design.base.IContextDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：固定基类（用来定义View规范，固定各个View间的统一的关系）请勿直接使用！！
 */
public abstract class BaseRespondView extends RelativeLayout {
    protected String TAG = BaseRespondView.class.getSimpleName();
    protected Context mContext;

    protected IContextDelegate mContextDelegate;
    protected AnswerViewInfo mRespondInfo;
    protected AnswerResultInfo resultInfo;
    protected View mRootView;
    protected TextView txtOrder;
    protected Button btnRaiseHands;
    protected List<NsUploadFile> photos = new ArrayList<>();

    // 触摸
    private boolean touchable = true;


    /**
     * Runs inside the base constructor, before subclass field initializers. A subclass field with
     * an initializer would overwrite what this method set. It must assign mRootView, which is
     * added right after.
     */
    protected abstract View initView();

    /**
     * Binds question data to the views and wires their listeners.
     */
    public abstract void onCreateView(AnswerViewInfo info);

    /**
     * 获取当前试题结果
     *
     * @return 结果数据
     */

    public abstract AnswerResultInfo getRespondResult();

    /**
     * Marks the view using the correct answer carried in the info.
     */
    public abstract void setCorrectAnswer(AnswerViewInfo info);

    public BaseRespondView(Context context) {
        super(context, null);
    }

    public BaseRespondView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
        addView(mRootView);
    }

    /**
     * 描述：设置 View 是否可触摸
     */

    public void setTouchable(QuestionCmdBean questionCmdBean) {
        // Touchable only when there is a question bean that is neither ended nor already
        // submitted; a null bean locks the view.
        touchable = questionCmdBean != null
                && !questionCmdBean.isEndSubmit()
                && !questionCmdBean.isSubmitted();
        setEnabled(touchable);

        // View 变成不可触摸时，立即清除输入焦点
        if (!touchable) {
            clearFocus();
        }
    }

    private IRespondChangeListener iRespondChangeListener;

    public void setOnRespondChangeListener(IRespondChangeListener iRespondChangeListener) {
        this.iRespondChangeListener = iRespondChangeListener;
    }

    /**
     * 描述：通过控制 View 不处理触摸事件（不分发）来实现 View 不可触摸
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When not touchable, returns true, so the event is consumed and never reaches child
        // views.
        return !touchable || super.dispatchTouchEvent(ev);
    }

    /**
     * Subclasses call this whenever the answer or hand-raise state changes.
     */
    protected void onAnswerClick() {
        if (iRespondChangeListener != null) {
            iRespondChangeListener.onRespondChanged();
        }
    }
}
