// Stand-in for the host platform's field tip: a message shown on a form field.
package kd.bos.form;

import kd.bos.form.fieldtip.DeleteRule;

public class FieldTip {

    public enum FieldTipsLevel {
        Info, Warning, Error
    }

    public enum FieldTipsTypes {
        others, notNull
    }

    private final FieldTipsLevel level;
    private final FieldTipsTypes type;
    private final String fieldKey;
    private final String content;
    private boolean success = true;
    private DeleteRule deleteRule;

    public FieldTip(FieldTipsLevel level, FieldTipsTypes type, String fieldKey, String content) {
        this.level = level;
        this.type = type;
        this.fieldKey = fieldKey;
        this.content = content;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setDeleteRule(DeleteRule deleteRule) {
        this.deleteRule = deleteRule;
    }
}
