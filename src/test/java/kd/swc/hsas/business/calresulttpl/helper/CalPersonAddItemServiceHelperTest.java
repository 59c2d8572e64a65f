/*
 * Tests that the person add-item helper builds a field-source tree from rule-object groups and
 * list-field configurations, and caches the selectable fields in the page cache. The test saves
 * two top-level groups, three sources under the first group, and field configurations bound to
 * those sources. It then checks the shape of the returned tree. It also reads the cached JSON map
 * back through a second page cache built on the same view.
 */
package kd.swc.hsas.business.calresulttpl.helper;

import static kd.swc.hsas.business.StoreRows.ref;
import static kd.swc.hsas.business.StoreRows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsbp.common.cache.SWCPageCache;

class CalPersonAddItemServiceHelperTest {

    /**
     * Each test starts from an empty store, so ids and query results come only from rows saved in
     * that test.
     */
    @BeforeEach
    void clear() {
        EntityStore.clear();
    }

    /**
     * Maps nodes to their ids in list order, so the assertions check order as well as membership.
     */
    private static List<String> ids(List<TreeNode> nodes) {
        return nodes.stream().map(TreeNode::getId).collect(Collectors.toList());
    }

    /** Groups, sources (employee/pernontsprop folded into personhr) and field leaves, plus the cache map. */
    @Test
    void buildsFieldSourceTreeAndCachesFields() {
        // parentid 0 marks a top-level group, and the index values fix the order the children are
        // expected in.
        DynamicObject group = save("hsbs_perruleobj", "parentid", 0L, "name", "档案", "number", "g1", "index", 1);
        DynamicObject empty = save("hsbs_perruleobj", "parentid", 0L, "name", "空组", "number", "g2", "index", 2);
        long g = (Long) group.getPkValue();
        DynamicObject file = save("hsbs_perruleobj", "parentid", g, "name", "薪资档案", "number", "hsas_salaryfile", "index", 3);
        DynamicObject hr = save("hsbs_perruleobj", "parentid", g, "name", "人员", "number", "hsas_personhr", "index", 4);
        // The employee source is expected to be folded into the personhr node rather than appear
        // as a child of its own.
        DynamicObject emp = save("hsbs_perruleobj", "parentid", g, "name", "员工", "number", "hsas_employee", "index", 5);
        save("hsbs_callistfieldcfg", "name", "档案号", "number", "filenumber", "field", "filenumber", "type", "text",
            "perruleobj", ref(file));
        // The detail field is expected to be left out: only filenumber shows up under the
        // salary-file source.
        save("hsbs_callistfieldcfg", "name", "明细", "number", "detail", "field", "viewdetailresult", "type", "text",
            "perruleobj", ref(file));
        save("hsbs_callistfieldcfg", "name", "姓名", "number", "name", "field", "name", "type", "text",
            "perruleobj", ref(hr));
        save("hsbs_callistfieldcfg", "name", "工号", "number", "empnumber", "field", "empnumber", "type", "text",
            "perruleobj", ref(emp));
        FormView view = new FormView("page1");

        TreeNode root = new CalPersonAddItemServiceHelper().queryAndBuildTreeNode(new SWCPageCache(view));

        assertEquals("all", root.getId());
        assertEquals("字段来源", root.getText());
        // The empty group still appears as a child, but its children are null rather than an empty
        // list.
        assertEquals(Arrays.asList(String.valueOf(g), String.valueOf(empty.getPkValue())), ids(root.getChildren()));
        assertNull(root.getChildren().get(1).getChildren());
        List<TreeNode> sources = root.getChildren().get(0).getChildren();
        assertEquals(Arrays.asList(String.valueOf(file.getPkValue()), String.valueOf(hr.getPkValue())), ids(sources));
        // Each source node carries its source number as node data.
        assertEquals("hsas_personhr", sources.get(1).getData());
        assertEquals(Arrays.asList(file.getPkValue() + "_filenumber"), ids(sources.get(0).getChildren()));
        // The personhr node gets two leaves: its own name field plus the employee's empnumber.
        assertEquals(2, sources.get(1).getChildren().size());

        // A fresh cache on the same view reads what the helper stored, so the cache is tied to the
        // view.
        JSONObject cache = new SWCPageCache(view).get("cal_person_data", JSONObject.class);
        // Three entries are cached (filenumber, name and empnumber), and the detail field is not
        // among them.
        assertEquals(3, cache.size());
        // The key uses the personhr id, while perruleobjId keeps the id of the employee source the
        // field came from.
        JSONObject empNumber = cache.getJSONObject(hr.getPkValue() + "_empnumber");
        assertEquals(emp.getPkValue(), empNumber.getLong("perruleobjId"));
        assertEquals("empnumber", empNumber.getString("alias"));
    }
}
