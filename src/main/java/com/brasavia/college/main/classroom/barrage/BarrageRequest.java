/*
 * Builds the two barrage HTTP calls. Each one is a POST with every value sent as a query parameter
 * and the loading indicator turned off. The body is parsed into the given model class, and
 * RxTransformer.switchSchedulers is applied so callers only subscribe.
 */
package com.brasavia.college.main.classroom.barrage;

import com.brasavia.college.main.classroom.checkin.ResponseModel;
import com.brasavia.lib_common.config.HttpPath;
import com.brasavia.lib_common.http.HttpOkGoHelper;
import com.brasavia.lib_common.utils.RxTransformer;

import io.reactivex.Observable;

public class BarrageRequest {
    /**
     * Sends the sender's identity, the interactive session id and the text as the new barrage.
     */
    static Observable<ResponseModel> saveBarrage(String userId, String realname,String schoolId, String interactId, String content) {
        return HttpOkGoHelper.post(HttpPath.saveBarrage())
                .addQueryParameter("userId", userId)
                .addQueryParameter("realname", realname)
                .addQueryParameter("schoolId", schoolId)
                .addQueryParameter("interactId", interactId)
                .addQueryParameter("content", content)
                .setShowLoading(false)
                .setLoadTip("")
                .start(ResponseModel.class)
                .compose(RxTransformer.switchSchedulers());


    }

    /**
     * page and limit go out as decimal strings, and sort is passed as given (the fragment uses
     * desc). The list is requested by user id alone, with no interactive id.
     */
    public static Observable<BarrageModel> getBarrageList(String userId, String sort, int page, int limit) {
        return HttpOkGoHelper.post(HttpPath.getBarrageList())
                .addQueryParameter("userId", userId)
                .addQueryParameter("sort", sort)
                .addQueryParameter("page", String.valueOf(page))
                .addQueryParameter("limit", String.valueOf(limit))
                .setShowLoading(false)
                .setLoadTip("")
                .start(BarrageModel.class)
                .compose(RxTransformer.switchSchedulers());
    }


}
