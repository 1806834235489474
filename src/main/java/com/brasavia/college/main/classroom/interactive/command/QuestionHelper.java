/*
 * Keeps the current question both in memory and persisted as JSON through PreferenceHelper, plus
 * two in-memory flags for whether the teacher has ended submission and sharing.
 * setLocalQuestionInfo with isReceive true reloads the stored copy. When the workid has changed,
 * it stamps and saves the new bean and clears Glide's disk cache and the picture and handwriting
 * folders on an io thread. The save methods change the in-memory copy only when workids match,
 * then persist it through the isReceive false path. updateCurrentInfo copies saved progress onto a
 * bean about to be shown.
 */
package com.brasavia.college.main.classroom.interactive.command;

import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.brasavia.college.inclass.model.QuestionCmdBean;
import com.brasavia.lib_common.config.DirPath;
import com.brasavia.lib_common.utils.FileUtils;
import com.brasavia.lib_common.utils.GsonUtil;
import com.brasavia.lib_common.utils.LogUtils;
import com.brasavia.lib_common.utils.PreferenceHelper;
import com.brasavia.lib_common.utils.Utils;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/**
 * 作用：题目帮助类
 * 1、逻辑判断题目信息
 * 2、更新题目信息
 */
public class QuestionHelper {
    private static final String TAG = "QuestionHelper";

    /**
     * Starts as an empty bean so workid comparisons work before anything is loaded;
     * getLocalQuestionInfo and setLocalQuestionInfo replace it.
     */
    private QuestionCmdBean localQuestionInfo = new QuestionCmdBean();

    private static QuestionHelper instance;

    public static QuestionHelper getInstance() {
        if (instance == null) {
            synchronized (QuestionHelper.class) {
                if (instance == null) {
                    instance = new QuestionHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Both start true, meaning no submission or share window is open.
     */
    private boolean mIsEndSubmit = true;//老师是否结束提交
    private boolean mIsEndShare = true;//老师是否结束分发

    public boolean getIsEndSubmit() {
        return mIsEndSubmit;
    }
    //结束提交后 就没有分发这一状态了
    public void setIsEndSubmit(boolean isSubmit) {
        this.mIsEndSubmit = isSubmit;
        // Ending submission forces sharing ended as well; passing false leaves the share flag
        // unchanged.
        if(mIsEndSubmit){
            mIsEndShare = true;
        }
    }

    public boolean getIsEndShare() {
        return mIsEndShare;
    }

    public void setIsEndShare(boolean isEndShare) {
        this.mIsEndShare = isEndShare;
    }

    /**
     * 本地本节课题目信息
     */
    private QuestionCmdBean getLocalQuestionInfo() {
        // Rebuilds the bean from the stored string on every call; if parsing yields null, an empty
        // bean is used, whose empty workid counts as no saved work.
        String currentWorkString = PreferenceHelper.getLocalWorkString(Utils.getApp());
        localQuestionInfo = GsonUtil.json2Bean(currentWorkString, QuestionCmdBean.class);
        if (localQuestionInfo == null) {
            localQuestionInfo = new QuestionCmdBean();
        }
        return localQuestionInfo;
    }

    public void setLocalQuestionInfo(QuestionCmdBean newInfo, boolean isReceive) {
        if (isReceive) {
            //判断是否换新作业
            QuestionCmdBean localInfo = getLocalQuestionInfo();
            // An empty stored workid counts as new work. When the workid matches, nothing is
            // written and the field keeps the reloaded copy, so saved progress for that work
            // survives a repeated savework.
            if (TextUtils.isEmpty(localInfo.workid) || !localInfo.workid.equals(newInfo.workid)) {
                // createdLocalTime is stamped only when the work is new.
                newInfo.createdLocalTime = System.currentTimeMillis();
                PreferenceHelper.saveLocalWorkString(Utils.getApp(), GsonUtil.jsonCreate(newInfo));
                this.localQuestionInfo = newInfo;
                //开始异步删除文件夹
                Observable.create(e -> {
                    //清除缓存
                    Glide.get(Utils.getApp()).clearDiskCache();
                    PreferenceHelper.savePicsPath(Utils.getApp(), "");
                    FileUtils.deleteDir(DirPath.getSavePicturesDir());
                    FileUtils.deleteDir(DirPath.getSavePicturesTempDir());
                    //删除手写文件夹
                    FileUtils.deleteDir(DirPath.getSaveHandWriteTargetDir());
                    LogUtils.iTag(TAG, "删除文件夹 SavePicturesDir");
                }).subscribeOn(Schedulers.io()).subscribe();
            }
        } else {
            // This path always overwrites the stored copy without comparing workids.
            PreferenceHelper.saveLocalWorkString(Utils.getApp(), GsonUtil.jsonCreate(newInfo));
            this.localQuestionInfo = newInfo;
        }
    }

    /**
     * 更新结束提交状态
     */
    public void saveEndSubmit(String workid) {
        // Only a matching workid is marked; the submit time is set only if still unset, so the
        // first of end-submit or submitted keeps its timestamp.
        if (!TextUtils.isEmpty(workid) && workid.equals(localQuestionInfo.workid)) {
            localQuestionInfo.setEndSubmit(true);
            if (localQuestionInfo.getSubmitAnswerTime() <= 0) {
                localQuestionInfo.setSubmitAnswerTime(System.currentTimeMillis());
            }
            setLocalQuestionInfo(localQuestionInfo, false);
        }
    }
    /**
     * 更新答题提交状态
     */
    public void saveSubmitted(QuestionCmdBean mQuestionCmdBean) {
        // The same workid check and the set-once submit time apply here, to both the local copy
        // and the passed bean.
        if (!TextUtils.isEmpty(mQuestionCmdBean.workid) && mQuestionCmdBean.workid.equals(localQuestionInfo.workid)) {
            localQuestionInfo.setSubmitted(true);
            if (localQuestionInfo.getSubmitAnswerTime() <= 0) {
                localQuestionInfo.setSubmitAnswerTime(System.currentTimeMillis());
            }
            setLocalQuestionInfo(localQuestionInfo, false);
            // The passed bean is updated separately because it may be a different object from
            // localQuestionInfo.
            mQuestionCmdBean.setSubmitted(true);
            if (mQuestionCmdBean.getSubmitAnswerTime() <= 0) {
                mQuestionCmdBean.setSubmitAnswerTime(System.currentTimeMillis());
            }
        }
    }

    /**
     * 更新答题下标 多题切换
     */
    public void saveQuestionsAnswer(QuestionCmdBean mQuestionCmdBean) {
        if (!TextUtils.isEmpty(mQuestionCmdBean.workid) && mQuestionCmdBean.workid.equals(localQuestionInfo.workid)) {
            // Only the group index is copied; the other fields of the local copy stay as saved.
            localQuestionInfo.groupIndex = mQuestionCmdBean.groupIndex;
            setLocalQuestionInfo(localQuestionInfo, false);
        }
    }

    public void updateCurrentInfo(QuestionCmdBean currentQuestionInfo) {
        // For the same work, the incoming bean takes the saved submit state, questions, group
        // index and creation time, so a re-sent question resumes where it was left; questions is
        // assigned by reference, so both beans share one list.
        if (isSameToLocal(currentQuestionInfo)) {
            currentQuestionInfo.setSubmitted(localQuestionInfo.isSubmitted());
            currentQuestionInfo.setEndSubmit(localQuestionInfo.isEndSubmit());
            currentQuestionInfo.setSubmitAnswerTime(localQuestionInfo.getSubmitAnswerTime());
            currentQuestionInfo.questions = localQuestionInfo.questions;
            currentQuestionInfo.groupIndex = localQuestionInfo.groupIndex;
            currentQuestionInfo.createdLocalTime = localQuestionInfo.createdLocalTime;
        }
    }

    public boolean isSameToLocal(QuestionCmdBean info) {
        // info must be non-null; a null local bean or an empty local workid never matches.
        return localQuestionInfo != null && !TextUtils.isEmpty(localQuestionInfo.workid) && localQuestionInfo.workid.equals(info.workid);
    }

}
