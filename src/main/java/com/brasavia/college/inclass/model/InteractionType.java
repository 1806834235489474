package com.brasavia.college.inclass.model;

/**
 * Kinds of in-class interaction.
 */
public enum InteractionType {
    None,
    QuickAnswer,      // 抢答
    ChoiceAnswer,     // 选择
    JudgeAnswer,      // 判断
    SubjectAnswerWithShot, // 主观 拍照提交
    BlankfillingAnswer,   // 填空
    Share,       //分享
    Rand,    //随机点名
    RandEnd,    //随机点名结束提交点名结果
    H5           //ＨＴＭＬ展示
}
