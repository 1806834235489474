/*
 * Shows one answer card per question, holding the input view for its question type. Input views
 * are created once per question id and kept in a map shared with the caller, so answers typed into
 * a card survive scrolling and rebinding. On each bind the cached view is detached from whatever
 * card held it and centred in the current card.
 */
package com.brasavia.college.inclass.adapter;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.brasavia.college.R;
import com.brasavia.college.inclass.interfaces.IRespondChangeListener;
import com.brasavia.college.inclass.model.AnswerViewInfo;
import com.brasavia.college.inclass.model.QuestionTypeBean;
import com.brasavia.college.inclass.view.answer.BaseRespondView;
import com.brasavia.college.inclass.view.answer.ChoiceRespondView;
import com.brasavia.college.inclass.view.answer.FillRespondView;
import com.brasavia.college.inclass.view.answer.JudgeRespondView;
import com.brasavia.college.inclass.view.answer.SubjectRespondView;
import com.brasavia.lib_common.utils.LogUtils;
import com.brasavia.lib_design.base.IContextDelegate;

import java.util.Map;

public class AnswerAdapter extends BaseQuickAdapter<AnswerViewInfo, BaseViewHolder> {
    /**
     * Owned by the caller and filled here, keyed by question id.
     */
    private Map<String, BaseRespondView> mBaseAnswerMap;
    private IRespondChangeListener changeListener;

    public AnswerAdapter(Map<String, BaseRespondView> map, IRespondChangeListener iRespondChangeListener) {
        super(R.layout.item_answer_card);
        mBaseAnswerMap = map;
        changeListener = iRespondChangeListener;
    }

    @Override
    protected void convert(BaseViewHolder holder, AnswerViewInfo item) {
        RelativeLayout answerCard = holder.getView(R.id.rl_answer_card);
        BaseRespondView baseQuestionView = loadQuestionView(item);
        // Unknown question types add nothing to the card.
        if (baseQuestionView == null) {
            return;
        }
        // A view can have only one parent, so a cached view still inside another row's card is
        // removed from there first; addView would otherwise throw.
        ViewGroup parent = ((ViewGroup) baseQuestionView.getParent());
        if (parent != null) {
            parent.removeAllViews();
        }
        // Clears whatever a recycled holder showed before.
        answerCard.removeAllViews();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        answerCard.addView(baseQuestionView, lp);
    }

    /**
     * 加载题型view
     */
    private BaseRespondView loadQuestionView(AnswerViewInfo item) {
        BaseRespondView respondView;
        QuestionTypeBean type = item.getQuestype();
        respondView = mBaseAnswerMap.get(item.getQuesid());
        // Listener hookup and onCreateView happen only on a cache miss, so each question's view is
        // set up once.
        if (respondView == null) {
            if (type == QuestionTypeBean.choice) {
                respondView = new ChoiceRespondView(mContext);
            } else if (type == QuestionTypeBean.judge) {
                respondView = new JudgeRespondView(mContext);
            } else if (type == QuestionTypeBean.blankfilling) {
                respondView = new FillRespondView(mContext);
            } else if (type == QuestionTypeBean.subject) {
                // The subjective view needs the adapter's context to implement IContextDelegate;
                // the cast fails otherwise.
                respondView = new SubjectRespondView(mContext, (IContextDelegate) mContext);
            } else {
                LogUtils.eTag(TAG, "未知题型");
                return null;
            }
            mBaseAnswerMap.put(item.getQuesid(), respondView);
            respondView.setOnRespondChangeListener(changeListener);
            respondView.onCreateView(item);
        }
        return respondView;
    }
}
