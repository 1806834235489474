/*
 * Wraps either a date header string or a ClassNoteFolder, held in t, so one section adapter can
 * mix both kinds of row.
 */
package com.brasavia.college.main.study.classnote;

import com.chad.library.adapter.base.entity.SectionEntity;

public class ClassNoteFolderSection extends SectionEntity<ClassNoteFolder> {
    public ClassNoteFolderSection(boolean isHeader, String header) {
        super(isHeader, header);
    }

    public ClassNoteFolderSection(ClassNoteFolder classNoteFolder) {
        super(classNoteFolder);
    }
}
