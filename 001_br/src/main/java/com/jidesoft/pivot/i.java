/*
 * Records row keys and column keys in two insertion-ordered sets, next to a store `values` built
 * with the labels "Row" and "Column" that holds row indices for each row and column key pair.
 * addValue records both keys and stores an index only when it is non-negative, while nearly every
 * other method forwards straight to the store. Entries read back may be a single Integer or a List
 * of row indices, as renameKey and verify both handle. verify walks all stored entries and prints
 * any row index used by two complete keys and any index list that is not strictly ascending.
 */
package com.jidesoft.pivot;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the row keys, the column keys and the row indices stored for each pair of a row key and a column key.
 */
class i {
    /**
     * LinkedHashSet keeps first-insertion order, so getRowKeys returns keys in the order they were
     * first added, and a re-added key keeps its place.
     */
    private final Set<CompoundKey> rowKeys;
    private final Set<CompoundKey> columnKeys;

    private final e values;

    public i() {
        rowKeys = new LinkedHashSet<CompoundKey>();
        columnKeys = new LinkedHashSet<CompoundKey>();
        values = new e(new String[] {"Row", "Column"});
    }

    @SuppressWarnings({"unchecked"})
    public List addValue(CompoundKey rowKey, CompoundKey columnKey, int rowIndex) {
        rowKeys.add(rowKey);
        columnKeys.add(columnKey);
        if (rowIndex >= 0) {
            return values.addValue(rowKey, columnKey, rowIndex);
        }
        else {
            return null;
        }
    }

    /**
     * Unlike addValue, this leaves both key sets unchanged and forwards negative indices as well.
     */
    public List addPrefixValue(CompoundKey rowKey, CompoundKey columnKey, int rowIndex) {
        return values.addValue(rowKey, columnKey, rowIndex);
    }

    public boolean hasRowKey(CompoundKey rowKey) {
        return rowKeys.contains(rowKey);
    }

    public boolean hasColumnKey(CompoundKey columnKey) {
        return columnKeys.contains(columnKey);
    }

    /**
     * Gets the row keys.
     *
     * @return the row keys.
     */
    public CompoundKey[] getRowKeys() {
        // Fills a fresh array sized to the set, so changes to the returned array do not reach the
        // set.
        return (CompoundKey[]) rowKeys.toArray(new CompoundKey[rowKeys.size()]);
    }

    /**
     * Gets column keys.
     *
     * @return the column keys.
     */
    public CompoundKey[] getColumnKeys() {
        return (CompoundKey[]) columnKeys.toArray(new CompoundKey[columnKeys.size()]);
    }

    /**
     * Same as the three-argument form with createIfNotExist set to true.
     */
    @SuppressWarnings("unchecked")
    public List getValues(CompoundKey rowKey, CompoundKey columnKey) {
        return getValues(rowKey, columnKey, true);
    }

    @SuppressWarnings("unchecked")
    public List getValues(CompoundKey rowKey, CompoundKey columnKey, boolean createIfNotExist) {
        return values.a(rowKey, columnKey, createIfNotExist);
    }

    public Set getValuesAsSet(CompoundKey rowKey, CompoundKey columnKey) {
        return values.a(rowKey, columnKey);
    }

    /**
     * Removes the key from the key set only; entries stored under it in values are not touched
     * here.
     */
    public boolean removeRowKey(CompoundKey rowKey) {
        return rowKeys.remove(rowKey);
    }

    public boolean removeColumnKey(CompoundKey columnKey) {
        return columnKeys.remove(columnKey);
    }

    /**
     * Clears the object.
     */
    public void clear() {
        rowKeys.clear();
        columnKeys.clear();
        values.clear();
    }

    /**
     * Unsorts the indexes.
     *
     * @see #sortIndexes()
     * @see #isUnsorted()
     */
    void unsortIndexes() {
        values.c(false);
    }

    /**
     * Sorts the indexes.
     *
     * @see #unsortIndexes()
     * @see #isUnsorted()
     */
    void sortIndexes() {
        values.c(true);
    }

    /**
     * True when values.s() is false.
     */
    boolean isUnsorted() {
        return !values.s();
    }

    public void clearEmptyValues() {
        values.clearEmptyValues();
    }

    public void setRowKeyLength(int rowKeyLength) {
        values.setRowKeyLength(rowKeyLength);
    }

    public void setColumnKeyLength(int columnKeyLength) {
        values.setColumnKeyLength(columnKeyLength);
    }

    public Set<CompoundKey> getKeys() {
        return (Set<CompoundKey>) values.keySet();
    }

    public Object getValue(CompoundKey key) {
        return values.get(key);
    }

    public Object removeKey(CompoundKey key) {
        return values.remove(key);
    }

    /**
     * Returns true when fromKey had a value. A List holding exactly one index is added back
     * through addValue under toKey, and any other value is put under toKey unchanged.
     */
    public boolean renameKey(CompoundKey fromKey, CompoundKey toKey) {
        Object value = removeKey(fromKey);
        if (value instanceof List) {
            List list = (List) value;
            if (list.size() == 1) {
                // toKey's parts must be CompoundKeys, the row key at index 0 and the column key at
                // 1, or the casts throw ClassCastException.
                Object[] keys = toKey.getKeys();
                values.addValue((CompoundKey) keys[0], (CompoundKey) keys[1], (Integer) (((List) value).get(0)));
            }
            else {
                values.put(toKey, value);
            }
        }
        else {
            values.put(toKey, value);
        }
        return value != null;
    }

    public CompoundKey[] removeValue(int rowIndex) {
        return values.h(rowIndex);
    }

    public CompoundKey[] getValue(int rowIndex) {
        return values.k(rowIndex);
    }

    /**
     * Dispatches rowsInserted event to the map and updates the indices accordingly.
     *
     * @param startRow the start row index
     * @param endRow   the end row index
     */
    public void rowsInserted(int startRow, int endRow) {
        values.f(startRow, endRow);
    }

    /**
     * Dispatches rowsDeleted event to the map and updates the indices accordingly.
     *
     * @param startRow the start row index
     * @param endRow   the end row index
     * @return the rows which should be removed by the users of the map.
     */
    public CompoundKey[] rowsDeleted(int startRow, int endRow) {
        return values.c(startRow, endRow);
    }

    public boolean verify() {
        // Maps each row index to the last complete key seen using it, so a second complete key
        // with the same index is reported.
        Map<Integer, CompoundKey> map = new HashMap<Integer, CompoundKey>();
        for (Object keyObj : values.keySet()) {
            CompoundKey key = (CompoundKey) keyObj;
            // a key is complete when it has all row and all column levels
            boolean complete = false;
            // Example: with 3 row keys and 2 column keys stored, a key whose row part has count 3
            // and whose column part has count 2 counts as complete.
            int keynum = ((CompoundKey) key.getKeys()[0]).getKeyCount();
            if (keynum == getRowKeys().length) {
                keynum = ((CompoundKey) key.getKeys()[1]).getKeyCount();
                complete = keynum == getColumnKeys().length;
            }
            Object value = values.get(key);
            if (complete && value instanceof Integer) {
                int rowIndex = (Integer) value;
                CompoundKey key2 = (CompoundKey) map.get(rowIndex);
                if (key2 != null) {
                    System.out.println("Row index duplicated: " + key2 + " <<>> " + key);
                }
                map.put(rowIndex, key);
            }
            else if (value instanceof List) {
                List rowIndices = (List) value;
                int last = -1;
                if (complete) {
                    for (Object object : rowIndices) {
                        int rowIndex = (Integer) object;
                        CompoundKey key2 = (CompoundKey) map.get(rowIndex);
                        if (key2 != null) {
                            System.out.println("Row index duplicated: " + key2 + " <<>> " + key);
                        }
                        map.put(rowIndex, key);
                    }
                }
                // The order check runs on every List entry, complete or not. Indices must rise
                // strictly, so [2, 5, 5] is reported at the second 5, and checking of that entry
                // stops there.
                for (Object object : rowIndices) {
                    int rowIndex = (Integer) object;
                    if (rowIndex <= last) {
                        System.out.print("Index is not sorted: " + key + " " + arrayToString(rowIndices.toArray(), true, false));
                        break;
                    }
                    last = rowIndex;
                }
            }
        }
        // Problems are only printed; the method reaches this line and returns true in every case.
        System.out.println("Verification is OK!");
        return true;
    }

    /**
     * Returns null for a null array. With brackets on and quoting off, {"a", null} becomes "{a,
     * null}"; quoting wraps only non-null elements.
     */
    private static String arrayToString(Object[] a, boolean showBrackets, boolean longStringAsOneLine) {
        if (a == null) return null;

        StringBuffer sb = new StringBuffer();
        int from = 0;
        if (showBrackets) {
            sb.append('{');
        }
        for (int i = from; i < a.length; i++) {
            if (a[i] != null) {
                sb.append(longStringAsOneLine ? "\"" : ""); //$NON-NLS-1$ //$NON-NLS-2$
                sb.append(a[i].toString());
                sb.append(longStringAsOneLine ? "\"" : ""); //$NON-NLS-1$ //$NON-NLS-2$
            }
            else {
                sb.append("null"); //$NON-NLS-1$
            }
            if (i < a.length - 1) {
                sb.append(", ");//$NON-NLS-1$
            }
        }
        if (showBrackets) {
            sb.append('}');
        }
        return sb.toString();
    }
}
