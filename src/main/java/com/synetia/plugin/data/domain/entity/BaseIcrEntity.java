/*
 * Base for entities that carry a Long id, a raw field array, a comma-joined text form and a
 * nullable sync flag. generateTextField builds the joined text but does not store it; callers must
 * pass the result to setTextFields themselves.
 */
package com.synetia.plugin.data.domain.entity;

public abstract class BaseIcrEntity extends BaseEntity {

    public static final long serialVersionUID = -4955022906968332331L;
    public Long id;
    public String textFields;
    public String[] fields;
    public Boolean sync;

    /**
     * Keeps token positions. For {"a", null, " ", "b"} it returns "a,,,b", because null and blank
     * tokens add only their separator, and kept tokens are appended untrimmed. An empty array
     * gives "", and a null array throws NullPointerException.
     */
    public String generateTextField(String[] tokens) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String token : tokens) {
            if (!first) {
                builder.append(",");
            }
            if (token != null && !token.trim().isEmpty()) {
                builder.append(token);
            }
            first = false;

        }
        return builder.toString();
    }

    public String[] getFields() {
        return fields;
    }

    public Long getId() {
        return id;
    }

    public Boolean getSync() {
        return sync;
    }

    public String getTextFields() {
        return textFields;
    }

    public boolean isNewEntity() {
        // As in the auditable base, newness means a null id.
        return getId() == null;
    }

    public void setFields(String[] fields) {
        this.fields = fields;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setSync(Boolean sync) {
        this.sync = sync;
    }

    public void setTextFields(String textFields) {
        this.textFields = textFields;
    }

}
