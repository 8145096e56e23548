package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A matched production: an ordered list of names and values. "strType" holds the production's name, then
 * come its tokens under their type and its sub-productions under their names.
 */
public final class ParseNode {

    private List<String> names = new ArrayList<String>();
    public List<Object> children = new ArrayList<Object>();

    public Object get(String name) {
        int i = names.indexOf(name);
        return i == -1 ? null : children.get(i);
    }

    public List getList(String name) {
        List list = new ArrayList();
        for (int i = 0, n = names.size(); i < n; i++) {
            if (names.get(i).equals(name)) {
                list.add(children.get(i));
            }
        }
        return list;
    }

    public void put(String name, Object value) {
        names.add(name);
        children.add(value);
    }

    public int size() {
        return children.size();
    }

    public String nameAt(int index) {
        return names.get(index);
    }

    public Object valueAt(int index) {
        return children.get(index);
    }

    // Drops the pairs from the index on.
    void truncate(int size) {
        names.subList(size, names.size()).clear();
        children.subList(size, children.size()).clear();
    }

    /**
     * Copies the node and its sub-nodes; the tokens are shared.
     */
    public ParseNode copy() {
        ParseNode result = new ParseNode();
        for (int i = 0, n = size(); i < n; i++) {
            Object o = valueAt(i);
            result.put(nameAt(i), o instanceof ParseNode ? ((ParseNode) o).copy() : o);
        }
        return result;
    }
}
