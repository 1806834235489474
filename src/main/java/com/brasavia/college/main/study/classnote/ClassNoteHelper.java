/*
 * Loads the current user's class notes from the LitePal database and groups them into one folder
 * per class id, newest first. The work runs inside Observable.create, so it happens on the
 * subscribing thread and emits a single list before completing. During the scan, notes whose image
 * file no longer exists are deleted from the database, so each call also prunes stale rows.
 */
package com.brasavia.college.main.study.classnote;

import android.text.TextUtils;

import com.brasavia.lib_common.user.UserHelper;
import com.brasavia.lib_common.utils.FileUtils;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.litepal.LitePal;

public final class ClassNoteHelper {

    public static Observable<List<ClassNoteFolder>> findAllFolder() {
        return Observable.create(emitter -> {
            String stuId;
            // An empty or null user id is replaced by the fixed key "default" for the query.
            if (TextUtils.isEmpty(UserHelper.getUId())) {
                stuId = "default";
            } else {
                stuId = UserHelper.getUId();
            }
            Map<String, ClassNoteFolder> map = new HashMap<>();
            // Descending order means the first note seen for a class is its newest; that note
            // seeds the folder's timestamp and cover path.
            List<ClassNote> classNotes = LitePal.where("stuId = ?", stuId)
                    .order("timestamp DESC")
                    .find(ClassNote.class);
            for (ClassNote classNote : classNotes) {
                if (!FileUtils.isFileExists(classNote.getLocalPath())) {
                    classNote.delete();
                } else {
                    ClassNoteFolder classNoteFolder = map.get(classNote.getClassId());
                    if (classNoteFolder == null) {
                        classNoteFolder = new ClassNoteFolder(classNote);
                        map.put(classNote.getClassId(), classNoteFolder);
                    }
                    // The seed note is added too, so every folder built here holds at least one
                    // note and getTimeSpan has entries to read.
                    classNoteFolder.addClassNote(classNote);
                }
            }
            List<ClassNoteFolder> folders = new ArrayList<>();
            Set<Map.Entry<String, ClassNoteFolder>> entries = map.entrySet();
            for (Map.Entry<String, ClassNoteFolder> entry : entries) {
                folders.add(entry.getValue());
            }
            // HashMap iteration order is unspecified, so folders are sorted again by their seed
            // timestamp, newest first.
            Collections.sort(folders, (o1, o2) -> Long.compare(o2.getTimestamp(), o1.getTimestamp()));
            emitter.onNext(folders);
            emitter.onComplete();
        });
    }
}
