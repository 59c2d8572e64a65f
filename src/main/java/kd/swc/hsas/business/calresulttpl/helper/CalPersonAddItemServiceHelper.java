/*
 * Builds a four-level tree of selectable calculation-list fields and caches per-field metadata for
 * later lookup. queryAndBuildTreeNode loads hsbs_perruleobj rows. Rows with parentid 0 become
 * group nodes under a fixed "all" root, and their children become source nodes. It then loads
 * hsbs_callistfieldcfg field configs and hangs each one as a leaf under its source, with the id
 * "sourceId_fieldNumber". That same string keys the map written to the page cache under
 * "cal_person_data", which holds type, perruleobjId and alias per field, so a leaf id is enough to
 * find its field's metadata.
 */
package kd.swc.hsas.business.calresulttpl.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalPersonAddItemServiceHelper {

    private static final Long PERRULEOBJ_CALTASKID = Long.valueOf("10002");
    /**
     * Field values excluded from both field-config queries, so these two fields never appear as
     * tree leaves.
     */
    private static final String[] removeStr = {"viewdetailresult", "calpersonmark"};

    /**
     * Needs a live page cache: the field metadata map is written into it as a side effect before
     * the tree is returned.
     */
    public TreeNode queryAndBuildTreeNode(SWCPageCache pageCache) {

        // cacheMap =  {perruleobjId_fieldNumber: {type: xxx, perruleobjId: xxx, alias: xxxx}}
        Map<String, Map<String, Object>> cacheMap = new HashMap<>(16);

        // 树根节点
        TreeNode root = new TreeNode();
        root.setId("all");
        root.setParentid("");
        root.setText(ResManager.loadKDString("字段来源", "CalPersonAddItemServiceHelper_0", "swc-hsas-business", new Object[0]));
        root.setIsOpened(true);
        SWCDataServiceHelper fieldObjHelper = new SWCDataServiceHelper("hsbs_perruleobj");
        // Rows with id 0 are left out. Ordering by index gives group and source nodes that
        // configured order, because the grouping below keeps encounter order within each list.
        QFilter filter = new QFilter("id", "!=", 0L);
        DynamicObject[] objs = fieldObjHelper.query("id,parentid,name,number,table", new QFilter[] {filter}, "index asc");
        // 第2层 分组
        List<DynamicObject> secondNodeObjs = Arrays.stream(objs).filter(obj -> obj.getLong("parentid") == 0L)
                .collect(Collectors.toList());
        // 第3层 分组的Map parentId，List<obj>
        Map<Long, List<DynamicObject>> thirdNodeMap = Arrays.stream(objs)
                .filter(obj -> obj.getLong("parentid") != 0L).collect(Collectors.groupingBy(dy -> dy.getLong("parentid")));
        // 树第3层的TreeNodeId list
        List<Long> thirdTreeIdList = new ArrayList<>(10);
        // 数据第3层的TreeNodeId list（存放人员信息节点）
        List<Long> thirdPersonHrIdList = new ArrayList<>(10);
        // id, node
        Map<Long, TreeNode> thirdTreeMap = new HashMap<>(16);
        for (DynamicObject secondNodeObj : secondNodeObjs) {
            TreeNode secondNode = new TreeNode("all",
                    String.valueOf(secondNodeObj.getLong("id")), secondNodeObj.getString("name"), true);
            root.addChild(secondNode);
            // 组装第3层
            List<DynamicObject> thirdNodeObjs = thirdNodeMap.get(secondNodeObj.getLong("id"));
            // A group with no child rows still stays on the tree, as a node with no children.
            if (thirdNodeObjs == null) {
                continue;
            }
            for (DynamicObject thirdNodeObj : thirdNodeObjs) {
                String objNumber = thirdNodeObj.getString("number");
                // hsas_employee and hsas_pernontsprop get no node of their own; the second field
                // query below shows their fields under each hsas_personhr node instead.
                if (SWCStringUtils.equals("hsas_employee", objNumber)
                        || SWCStringUtils.equals("hsas_pernontsprop", objNumber)) {
                    continue;
                }
                Long thirdTreeId = thirdNodeObj.getLong("id");
                // hsas_personhr sources are tracked separately because their leaves come from
                // three sources rather than from their own id.
                if (SWCStringUtils.equals(objNumber, "hsas_personhr")) {
                    thirdPersonHrIdList.add(thirdTreeId);
                } else {
                    thirdTreeIdList.add(thirdTreeId);
                }
                TreeNode thirdNode = new TreeNode(secondNode.getId(),
                        String.valueOf(thirdTreeId), thirdNodeObj.getString("name"));
                thirdNode.setData(objNumber);
                secondNode.addChild(thirdNode);
                // 第3层 TreeNode 添加map
                thirdTreeMap.put(thirdTreeId, thirdNode);
            }
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_callistfieldcfg");
        DynamicObject[] filedCfgs = null;
        DynamicObject[] personHrCfgs = null;
        QFilter removeFilter = new QFilter("field", "not in", removeStr);
        // 查询除人员信息以外的节点字段
        if (thirdTreeIdList != null && thirdTreeIdList.size() > 0) {
            // Fields are fetched by source id, so only sources that got a node are queried. The
            // query runs only when at least one non-personhr source exists; otherwise filedCfgs
            // stays null.
            filedCfgs = helper.query(
                "name,number,perruleobj.number,perruleobj.id,field,type", new QFilter[] {
                        new QFilter("perruleobj", "in", thirdTreeIdList).and(removeFilter) });
        }
        // 查询员工资料节点字段
        if (thirdPersonHrIdList != null && thirdPersonHrIdList.size() > 0) {
            // Fetched by source number rather than id, so fields of hsas_personhr, hsas_employee
            // and hsas_pernontsprop come back together. The query depends only on there being at
            // least one personhr node, not on which one.
            personHrCfgs = helper.query(
                "name,type,number,perruleobj.number,perruleobj.id,field,type", new QFilter[] {
                    new QFilter("perruleobj.number", "in", Arrays.asList("hsas_personhr", "hsas_employee", "hsas_pernontsprop")).and(removeFilter) });
        }

        // A null result becomes an empty map, so the loop below then does nothing.
        Map<String, List<DynamicObject>> filedCfgMap = filedCfgs == null ? new HashMap<>(0)
                : Arrays.stream(filedCfgs).collect(Collectors.groupingBy(obj -> obj.getString("perruleobj.number")));
        // 字段分组设置第3层子节点 (除人员信息节点)
        for (Entry<String, List<DynamicObject>> filedEntry : filedCfgMap.entrySet()) {
            List<DynamicObject> fields = filedEntry.getValue();
            for (DynamicObject field : fields) {
                Long thirdTreeId = field.getLong("perruleobj.id");
                TreeNode thirdNode = thirdTreeMap.get(thirdTreeId);
                // Skips a config whose source has no node in the tree.
                if (thirdNode == null) {
                    continue;
                }
                String number = field.getString("number");
                ILocaleString name = field.getLocaleString("name");
                // The leaf id thirdTreeId_number, for example 1234_name for field number name
                // under source 1234, is the same string used as the cache key, which ties each
                // leaf to its metadata.
                TreeNode fourthNode = new TreeNode(String.valueOf(thirdTreeId),
                        thirdTreeId + "_" + number, name.toString());
                // 新增第4层
                thirdNode.addChild(fourthNode);
                Map<String, Object> dataMap = cacheMap.get(thirdTreeId + "_" + number);
                // An existing entry for the same key is reused and its three values are
                // overwritten, so for duplicate keys the last config read wins.
                if (dataMap == null || dataMap.size() == 0) {
                    dataMap = new HashMap<>(16);
                }
                String type = field.getString("type");
                dataMap.put("type", type);
                Long perruleobjId = field.getLong("perruleobj.id");
                dataMap.put("perruleobjId", perruleobjId);
                String filed = field.getString("field");
                // alias holds the config's field value, not its number.
                dataMap.put("alias", filed);
                cacheMap.put(thirdTreeId + "_" + number, dataMap);
            }
        }

        // 字段分组设置第3层子节点 (人员信息节点)
        if (personHrCfgs != null && personHrCfgs.length > 0) {
            for (Long thirdTreeId : thirdPersonHrIdList) {
                TreeNode thirdNode = thirdTreeMap.get(thirdTreeId);
                if (thirdNode == null) {
                    continue;
                }
                // Every personhr node gets a leaf for every config from all three sources;
                // grouping by source number only orders the leaves by source.
                Map<String, List<DynamicObject>> personHrCfgMap = Arrays.stream(personHrCfgs)
                        .collect(Collectors.groupingBy(obj -> obj.getString("perruleobj.number")));
                // 字段分组设置第4层子节点
                for (Entry<String, List<DynamicObject>> filedEntry : personHrCfgMap.entrySet()) {
                    List<DynamicObject> fields = filedEntry.getValue();
                    for (DynamicObject field : fields) {
                        String number = field.getString("number");
                        ILocaleString name = field.getLocaleString("name");
                        String type = field.getString("type");
                        String filed = field.getString("field");
                        TreeNode fourthNode = new TreeNode(String.valueOf(thirdTreeId),
                                thirdTreeId + "_" + number, name.toString());
                        // 新增第4层
                        thirdNode.addChild(fourthNode);
                        Map<String, Object> dataMap = cacheMap.get(thirdTreeId + "_" + number);
                        if (dataMap == null || dataMap.size() == 0) {
                            dataMap = new HashMap<>(16);
                        }
                        dataMap.put("type", type);
                        // perruleobjId is the config's own source id. For hsas_employee or
                        // hsas_pernontsprop fields it differs from the personhr node id in the
                        // key, for example key 5000_x with perruleobjId 6000.
                        Long perruleobjId = field.getLong("perruleobj.id");
                        dataMap.put("perruleobjId", perruleobjId);
                        dataMap.put("alias", filed);
                        cacheMap.put(thirdTreeId + "_" + number, dataMap);
                    }
                }
            }
        }
        // The whole map replaces the cache entry; a field that got no leaf has no entry.
        pageCache.put("cal_person_data", cacheMap);
        return root;
    }

}
