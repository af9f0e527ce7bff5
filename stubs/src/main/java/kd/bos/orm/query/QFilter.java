// Stand-in for the host platform's ORM filter: a comparison on an entity field path (head, entry
// or reference field), with further filters joined by AND. The stand-in ORM turns it into SQL.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final String expression;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null);
    }

    private QFilter(String property, String cp, Object value, String expression) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.expression = expression;
    }

    /** A filter written as an expression over field names, with ? for each parameter. */
    public static QFilter of(String expression, Object... params) {
        return new QFilter(null, null, params == null ? new Object[0] : params, expression);
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Stand-in: the expression of a filter made with of(), else null. */
    public String getExpression() {
        return expression;
    }

    /** Stand-in: the filters joined to this one by AND. */
    public List<QFilter> getAnds() {
        return ands;
    }

    @Override
    public String toString() {
        String text = expression != null ? expression : property + " " + cp + " " + value;
        return ands.isEmpty() ? text : "(" + text + ") AND " + ands;
    }

    /** The filter as text (its Java serialization in Base64), for passing it to another form. */
    public String toSerializedString() {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
