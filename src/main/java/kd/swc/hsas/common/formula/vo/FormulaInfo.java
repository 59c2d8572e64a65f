/*
 * A salary formula as the parser sees it: its tokens, the catalogue entries it may name (each map
 * keyed by display name, filled from the formula editor's catalogue), the salary item it computes,
 * and what parsing adds to it: the unique codes of everything it uses, the variables it defines,
 * the number of RESULT statements and the generated execute code.
 */
package kd.swc.hsas.common.formula.vo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plain holder with no checks: each getter returns the field itself, so parsing fills the
 * catalogue maps and code sets in place through them; only the token list and the scalar fields
 * have setters.
 */
public class FormulaInfo {

    private String id;

    private String name;

    /** A proration formula computes a value for the formula itself instead of a salary item. */
    private boolean prorateItemFormula;

    /**
     * Null until setSalaryItem is called; nothing here ties it to prorateItemFormula.
     */
    private SalaryItem salaryItem;

    /**
     * Tokens in source order; getUniqueKeyCode walks them in this order and expects each token's
     * line index to be no smaller than the one before.
     */
    private List<OriginalNode> originalNodes = new ArrayList<>(16);

    /**
     * Each catalogue map starts empty and has no setter; looking up a name the formula uses but
     * the catalogue lacks gives null from get.
     */
    private Map<String, Map<String, Object>> fcMap = new HashMap<>(16);

    private Map<String, Map<String, Object>> dmMap = new HashMap<>(16);

    private Map<String, Map<String, Object>> slItemMap = new HashMap<>(16);

    private Map<String, Map<String, Object>> bsItemMap = new HashMap<>(16);

    private Map<String, Map<String, Object>> spItemMap = new HashMap<>(16);

    private Map<String, Map<String, Object>> acMap = new HashMap<>(16);

    private Map<String, Map<String, Object>> ftMap = new HashMap<>(16);

    private Map<String, Map<String, Object>> bsPropItemMap = new HashMap<>(16);

    /** Temporary variables defined by the formula itself, keyed by variable name. */
    private Map<String, Map<String, Object>> vrItemMap = new HashMap<>(16);

    /**
     * Linked sets keep each unique code once, in the order it was first added, however many times
     * the formula names it.
     */
    private Set<String> fcUniqueCodeSet = new LinkedHashSet<>(16);

    private Set<String> dmUniqueCodeSet = new LinkedHashSet<>(16);

    private Set<String> slUniqueCodeSet = new LinkedHashSet<>(16);

    private Set<String> bsUniqueCodeSet = new LinkedHashSet<>(16);

    private Set<String> bspUniqueCodeSet = new LinkedHashSet<>(16);

    private Set<String> spUniqueCodeSet = new LinkedHashSet<>(16);

    private Set<String> acUniqueCodeSet = new LinkedHashSet<>(16);

    private Set<String> ftUniqueCodeSet = new LinkedHashSet<>(16);

    private Set<String> vrUniqueCodeSet = new LinkedHashSet<>(16);

    /**
     * Only addResultCount changes this, by one per call, so it never returns to zero on the same
     * object.
     */
    private int resultCount;

    /**
     * Null until setExecuteCode is called.
     */
    private String executeCode;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * False unless setProrateItemFormula(true) is called, since that is the default of a boolean
     * field.
     */
    public boolean isProrateItemFormula() {
        return prorateItemFormula;
    }

    public void setProrateItemFormula(boolean prorateItemFormula) {
        this.prorateItemFormula = prorateItemFormula;
    }

    public SalaryItem getSalaryItem() {
        return salaryItem;
    }

    public void setSalaryItem(SalaryItem salaryItem) {
        this.salaryItem = salaryItem;
    }

    public List<OriginalNode> getOriginalNodes() {
        return originalNodes;
    }

    /**
     * The given list is stored as is, not copied, so later changes to it show through here.
     */
    public void setOriginalNodes(List<OriginalNode> originalNodes) {
        this.originalNodes = originalNodes;
    }

    public Map<String, Map<String, Object>> getFcMap() {
        return fcMap;
    }

    public Map<String, Map<String, Object>> getDmMap() {
        return dmMap;
    }

    public Map<String, Map<String, Object>> getSlItemMap() {
        return slItemMap;
    }

    public Map<String, Map<String, Object>> getBsItemMap() {
        return bsItemMap;
    }

    public Map<String, Map<String, Object>> getSpItemMap() {
        return spItemMap;
    }

    public Map<String, Map<String, Object>> getAcMap() {
        return acMap;
    }

    public Map<String, Map<String, Object>> getFtMap() {
        return ftMap;
    }

    public Map<String, Map<String, Object>> getBsPropItemMap() {
        return bsPropItemMap;
    }

    public Map<String, Map<String, Object>> getVrItemMap() {
        return vrItemMap;
    }

    /**
     * A name that is already present has its entry replaced, as HashMap.put does.
     */
    public void addVRItemDataToMap(String name, Map<String, Object> vrData) {
        vrItemMap.put(name, vrData);
    }

    /**
     * Adding a code that is already in the set changes neither its content nor its order.
     */
    public void addFcUniqueCode(String uniqueCode) {
        fcUniqueCodeSet.add(uniqueCode);
    }

    public void addDmUniqueCode(String uniqueCode) {
        dmUniqueCodeSet.add(uniqueCode);
    }

    public void addSlUniqueCode(String uniqueCode) {
        slUniqueCodeSet.add(uniqueCode);
    }

    public void addBsUniqueCode(String uniqueCode) {
        bsUniqueCodeSet.add(uniqueCode);
    }

    public void addBspUniqueCode(String uniqueCode) {
        bspUniqueCodeSet.add(uniqueCode);
    }

    public void addSpUniqueCode(String uniqueCode) {
        spUniqueCodeSet.add(uniqueCode);
    }

    public void addAcUniqueCode(String uniqueCode) {
        acUniqueCodeSet.add(uniqueCode);
    }

    public void addFtUniqueCode(String uniqueCode) {
        ftUniqueCodeSet.add(uniqueCode);
    }

    public void addVrUniqueCode(String uniqueCode) {
        vrUniqueCodeSet.add(uniqueCode);
    }

    public Set<String> getFcUniqueCodeSet() {
        return fcUniqueCodeSet;
    }

    public Set<String> getDmUniqueCodeSet() {
        return dmUniqueCodeSet;
    }

    public Set<String> getSlUniqueCodeSet() {
        return slUniqueCodeSet;
    }

    public Set<String> getBsUniqueCodeSet() {
        return bsUniqueCodeSet;
    }

    public Set<String> getBspUniqueCodeSet() {
        return bspUniqueCodeSet;
    }

    public Set<String> getSpUniqueCodeSet() {
        return spUniqueCodeSet;
    }

    public Set<String> getAcUniqueCodeSet() {
        return acUniqueCodeSet;
    }

    public Set<String> getFtUniqueCodeSet() {
        return ftUniqueCodeSet;
    }

    public Set<String> getVrUniqueCodeSet() {
        return vrUniqueCodeSet;
    }

    public int getResultCount() {
        return resultCount;
    }

    public void addResultCount() {
        resultCount++;
    }

    public String getExecuteCode() {
        return executeCode;
    }

    public void setExecuteCode(String executeCode) {
        this.executeCode = executeCode;
    }

    /**
     * The formula rewritten with each token's unique key (its own text where parsing gave it
     * none), comments included: tokens of one line joined by a space, one line per source line.
     * Call it after parsing; SL[Base pay] * 2 then reads SL[code] * 2.
     */
    public String getUniqueKeyCode() {
        // Separators go before each token, never after, so the result ends with neither a space
        // nor a newline.
        StringBuilder code = new StringBuilder();
        // -1 means no token has been seen yet, so the first token only sets the current line and
        // gets no separator in front of it.
        int line = -1;
        for (OriginalNode node : originalNodes) {
            String text = node.getUniqueKey() == null ? node.getNodeText() : node.getUniqueKey();
            // The line is set here and then advanced by the while loop below, so after each token
            // it equals that token's line index.
            if (line < 0) {
                line = node.getLineIndex();
            } else if (node.getLineIndex() != line) {
                while (line < node.getLineIndex()) {
                    code.append('\n');
                    line++;
                }
            } else {
                // Tokens on the same line are separated by exactly one space, whatever spacing
                // stood between them in the source.
                code.append(' ');
            }
            code.append(text);
        }
        // With no tokens the loop never runs, and the result is an empty string.
        return code.toString();
    }
}
