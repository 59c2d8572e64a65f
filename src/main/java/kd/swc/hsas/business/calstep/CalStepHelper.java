/*
 * Static helpers for a wizard-style payroll step configuration. They read filter-panel fields and
 * list toolbar buttons from form metadata, and they resolve dotted field paths against entity
 * metadata to get filter paths, display names or a coarse data type. Those types are attached to a
 * field tree, which is then pruned by type. Other helpers pick a step configuration for a
 * calculation task, validate a configuration in three stages and strip settings that are not in
 * use. All state lives in the arguments: steps in "cfgtreeent" form a two-level tree in which
 * "pid" 0 marks a top-level step and any other "pid" is the parent step's id.
 */
package kd.swc.hsas.business.calstep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IconProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterGridView;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.lang.Lang;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.sdk.annotation.SdkDeprecated;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCGrayFeatureListServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 算发薪单据向导管理类
 */
@SdkDeprecated
public class CalStepHelper {

    /**
     * 获取过滤面板的可选过滤字段
     * @param billNumber     初始化用户业务表单标识
     * @return 字段列表
     */
    public static List<Control> getCommonFilterColums(String billNumber){
        // Parses the filter container JSON from the form's filter metadata and returns the items
        // of the first FilterGridView found in it.
        Map<String,Object> meta = FormMetadataCache.getFilterMeta(billNumber);
        if(meta!=null&&meta.containsKey(FilterContainer.class.getSimpleName())){
            String strFilterContainer = (String)meta.get(FilterContainer.class.getSimpleName());
            FilterContainer filterContainer = (FilterContainer)ControlTypes.fromJsonString(strFilterContainer);
            List<Control> items =filterContainer.getItems();
            for (Control item : items) {
                if(item instanceof FilterGridView){
                    return ((FilterGridView)item).getItems();
                }
            }

        }
        // Null is returned when there is no metadata, when it has no container entry, or when the
        // container has no grid view, so callers must check for null.
        return null;
    }

    /**
     * 组装数据类型
     * @param node 树节点
     * @param mainEntity 主实体
     */
    public static void assembleType(TreeNode node, MainEntityType mainEntity) {
        // Walks the whole tree depth-first. Only ids with at least two dot-separated segments get
        // a type, and resolution starts at index 1, so the first segment is never looked up. For
        // example, "x.org.number" looks up "org" on mainEntity and, if "org" is base data, then
        // "number" on the referenced type. Nodes with a single-segment id keep whatever data they
        // had.
        List<TreeNode> childNodes = node.getChildren();
        if (!SWCListUtils.isEmpty(childNodes)) {
            for (TreeNode childNode : childNodes) {
                String id = childNode.getId();
                String[] splitNumbers = id.split("\\.");
                if (splitNumbers.length > 1) {
                    String type = getTypeByPath(1, mainEntity, splitNumbers);
                    childNode.setData(type);
                }
                // Recursion happens for every child, typed or not, so deeper levels are annotated
                // even under an untyped parent.
                CalStepHelper.assembleType(childNode, mainEntity);
            }
        }
    }

    /**
     * 处理过滤字段路径
     * @param field 字段路径
     * @param entity  实体
     * @return 处理后的字段路径
     */
    public static String dealFieldForFilter(String field, DynamicObjectType entity){
        // Segments the current type doesn't know are dropped and do not change the current type.
        // Known base-data or entry segments switch the lookup to the referenced or entry row type
        // for the next segment.
        List<String> subFields = new ArrayList<>(10);
        String[] splitNumbers = field.split("\\.");
        for (String subField : splitNumbers) {
            DynamicProperty property = entity.getProperty(subField);
            if (property != null) {
                subFields.add(subField);
                if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
                    entity = (MainEntityType) ((IBasedataField) property).getComplexType();
                }
                else if (property instanceof EntryProp) {
                    entity = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                }

                // For example, "entryentity.mulorg.number" with "mulorg" as a multi-select base
                // data field becomes "entryentity.mulorg.fbasedataid.number", because the link to
                // the referenced record sits one level below the multi-select field.
                if (property instanceof MulBasedataProp){
                    //若当前为多选基础资料，则追加取基础资料的值
                    subFields.add("fbasedataid");
                }
            }
        }
        return String.join(".",subFields);
    }
    /**
     * 递归取字段路径对应的数据类型
     * @param i 数组下标
     * @param mainEntityType 主实体
     * @param splitNumbers 字段路径解析后的数组
     * @return 实体字段对应的类型
     */
    public static String getTypeByPath (int i, DynamicObjectType mainEntityType, String[] splitNumbers){
        // Maps a property onto one of five type names: TextProp, BooleanProp, ComboProp,
        // DateTimeProp and DecimalProp. The branches are tested in order and the first match wins.
        // The result is null for an unknown segment, for entry properties and for any other
        // property class.
        String type = null;
        DynamicProperty property = mainEntityType.getProperty(splitNumbers[i]);
        if (property instanceof TextProp ||
                property instanceof PictureProp || property instanceof IconProp || property instanceof AdminDivisionProp || property instanceof VarcharProp){
            type = TextProp.class.getSimpleName();
        }else if (property instanceof BooleanProp){
            type = BooleanProp.class.getSimpleName();
        }else if (property instanceof ComboProp){
            type = ComboProp.class.getSimpleName();
        }else if (property instanceof DateTimeProp) {
            type = DateTimeProp.class.getSimpleName();
        } else if (property instanceof DecimalProp || property instanceof LongProp) {
            type = DecimalProp.class.getSimpleName();
        }else if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
            MainEntityType complexType = (MainEntityType) ((IBasedataField) property).getComplexType();
            // The pre-increment advances to the next segment before the recursive call. When no
            // segment follows, a base-data field is typed by its referenced entity's "id"
            // property: varchar gives TextProp, long gives DecimalProp, and anything else gives
            // null.
            if (++i < splitNumbers.length) {
                type = CalStepHelper.getTypeByPath(i, complexType, splitNumbers);
            } else {
                DynamicProperty property1 = complexType.getProperty("id");
                if (property1 instanceof VarcharProp) {
                    type = TextProp.class.getSimpleName();
                } else if (property1 instanceof LongProp) {
                    type = DecimalProp.class.getSimpleName();
                }
            }
        }
        return type;
    }

    /**
     * 过滤不符合树节点
     * @param node     树节点
     * @param type     数据类型
     * @param notFitIds 删除的节点id列表
     * @return  true or false
     */
    public static boolean filterNode(TreeNode node, String type, List<String> notFitIds) {
        // Post-order pass that returns whether this node was marked unfit. A leaf is marked only
        // when a non-empty filter type differs from the leaf's data. With an empty type, no leaf
        // is marked.
        String nodeType = (String) node.getData();
        List<TreeNode> children = node.getChildren();
        if (SWCListUtils.isEmpty(children)) {
            if (SWCStringUtils.isNotEmpty(type) && !SWCStringUtils.equals(type, nodeType)) {
                notFitIds.add(node.getId());
                return true;
            }
        } else {
            // Counts the children marked unfit. A parent is marked only when all of its children
            // were marked and its own type also differs. For example, with type "TextProp", a
            // parent with leaves typed DecimalProp and TextProp counts 1 of 2 and is kept.
            int i = 0;
            for (TreeNode child : children) {
                if (CalStepHelper.filterNode(child, type, notFitIds)) {
                    i += 1;
                }
            }
            if (i >= children.size() && !SWCStringUtils.equals(type, nodeType)) {
                notFitIds.add(node.getId());
                return true;
            }
        }
        return false;
    }

    /**
     * 删除不符合条件的数据类型字段
     * @param node 树节点
     * @param type 数据类型
     */
    public static void deleteNotFitNode(TreeNode node, MainEntityType entityType,String type) {
        //组装数据类型
        assembleType(node, entityType);
        // assembleType must run first because filterNode compares against the node data it sets.
        // The root may end up in the list, but deleteChildNode only removes entries from child
        // lists, so the root itself always stays.
        List<String> notFitIds = new ArrayList<>();
        //获取不符合数据类型的字段列表
        CalStepHelper.filterNode(node, type, notFitIds);
        //将不符合类型的字段从树节点中删除
        deleteChildNode(node, notFitIds);
    }

    /**
     * 删除不需要的子节点
     * @param node 树节点
     * @param notFitIds 删除的节点id列表
     */
    public static void deleteChildNode(TreeNode node, List<String> notFitIds) {
        // Children are removed before recursing, so the subtree of a removed node is never
        // visited. That does no harm, because a marked parent's descendants were all marked as
        // well. Each check is a linear List.contains.
        if (node.getChildren() != null) {
            node.getChildren().removeIf(o -> notFitIds.contains(o.getId()));
            for (TreeNode child : node.getChildren()) {
                deleteChildNode(child, notFitIds);
            }
        }
    }

    /**
     * 获取字段路径
     * @param entity 实体
     * @param number 字段id
     * @return 字段路径
     */
    public static String getPathNamebyNumber (DynamicObjectType entity, String number){
        // Follows the same segment walk as dealFieldForFilter but collects each property's
        // localized display name, falling back to the property name. Unknown segments add nothing,
        // and no extra segment is inserted for multi-select base data.
        String[] splitNumbers = number.split("\\.");
        List<String> nameList = new ArrayList<>();
        for (String splitNumber : splitNumbers) {
            DynamicProperty property = entity.getProperty(splitNumber);
            if (property != null) {
                LocaleString displayName = property.getDisplayName();
                if(displayName!=null) {
                    nameList.add(displayName.getLocaleValue());
                }else{
                    nameList.add(property.getName());
                }
            }
            // A null property fails both instanceof checks, so an unknown segment leaves the
            // current type unchanged for the next segment.
            if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
                entity = (MainEntityType) ((IBasedataField) property).getComplexType();
            }
            else if (property instanceof EntryProp) {
                entity = ((EntryProp) property).getDynamicCollectionItemPropertyType();
            }
        }
        return String.join(".",nameList);
    }
    /**
     * 根据算薪任务组+方案 设置 算薪向导配置
     * @param calTask 算薪任务对象
     * @param groupVid 薪资核算组+方案 的基础版本Id
     * @param sceneId 薪资场景id
     */
    @SdkDeprecated
    public static void setCalStepCfg(DynamicObject calTask,
    		long groupVid,long sceneId){
    	// Looks for the group's scene entry whose scene id equals sceneId; findAny means duplicate
    	// entries may yield any one of them. The entry's own configuration takes precedence over
    	// the one on the scene record.
    	SWCDataServiceHelper groupHelper = new SWCDataServiceHelper("hsas_payrollgrp");
    	DynamicObject group = groupHelper.queryOne(groupVid);
    	DynamicObjectCollection payrollsceneentry = group.getDynamicObjectCollection("payrollsceneentry");
    	DynamicObject sceneEntry = payrollsceneentry.stream().filter(ent->ent.getLong("payrollscene.id")==sceneId).findAny().orElse(null);
    	DynamicObject calstepcfg = null;
    	if(sceneEntry!=null){
    		calstepcfg = sceneEntry.getDynamicObject("calstepcfg");
    	}
    	if(calstepcfg==null){
    		SWCDataServiceHelper sceneHelper = new SWCDataServiceHelper("hsas_payrollscene");
    		DynamicObject scene = sceneHelper.queryOne(sceneId);
    		calstepcfg = scene.getDynamicObject("calstepcfg");
    	}
    	// The configuration is set on the task only when its status is "C" and "enable" is "1".
    	// Otherwise the task's existing "calstepcfg" is left untouched.
    	if(calstepcfg!=null&&SWCStringUtils.equals(calstepcfg.getString("status"), "C")
				&&SWCStringUtils.equals(calstepcfg.getString("enable"), "1")) {
			calTask.set("calstepcfg", calstepcfg);
		}
    }
    
    /**
     * First-stage validation of name, number and step names. It returns localized messages, and an
     * empty list means nothing was found.
     */
    public static List<String> checkStep1(DynamicObject cfg){
        List<String> errorList = new ArrayList<>();
        String number = cfg.getString("number");
        String name = cfg.getString("name");
        //校验名称是否为空
        if(SWCStringUtils.isEmpty(name)){
            errorList.add(ResManager.loadKDString("名称不能为空。","CalStepHelper_6","swc-hsas-business"));
        }
        //校验编码是否为空
        if(SWCStringUtils.isEmpty(number)){
            errorList.add(ResManager.loadKDString("编码不能为空。","CalStepHelper_7","swc-hsas-business"));
        }

        //向导步骤不能为空
        DynamicObjectCollection cfgtreeent = cfg.getDynamicObjectCollection("cfgtreeent");
        // An empty step list is reported, but the code carries on. The loops below then find no
        // steps and add nothing more.
        if(SWCListUtils.isEmpty(cfgtreeent)){
            errorList.add(ResManager.loadKDString("向导步骤不能为空。","CalStepHelper_5","swc-hsas-business"));
        }
        //获取所有顶级步骤
        List<DynamicObject> parentSteps = cfgtreeent.stream().filter(o -> o.getLong("pid") == 0).collect(Collectors.toList());
        //读取所有的子步骤
        Map<Object, List<DynamicObject>> subStepMap = cfgtreeent.stream().filter(o -> o.getLong("pid") != 0).collect(Collectors.groupingBy(o -> o.getLong("pid")));
        // Maps each top-level step name to the 1-based row labels where it occurs. Row numbers
        // count top-level steps only, in collection order, so steps named "A" at rows 1 and 3
        // produce the label "1、3".
        Map<String,List<String>> stepNameIndexMap = new HashMap<>(); //向导步骤名称重复
        for (int i = 0; i < parentSteps.size(); i++) {
            DynamicObject parentStep = parentSteps.get(i);
            String stepname = parentStep.getString("stepname");
            if(SWCStringUtils.isEmpty(stepname)){
                errorList.add(ResManager.loadKDString("算发薪向导第{0}行向导步骤名称为空。","CalStepHelper_0","swc-hsas-business", i + 1));
            }else{
                List<String> indexs = stepNameIndexMap.computeIfAbsent(stepname, o -> new ArrayList<>());
                indexs.add(String.valueOf(i + 1));
            }
            // Both map keys and this lookup are boxed Long values, so each parent finds the
            // sub-steps whose "pid" equals its id.
            List<DynamicObject> subSteps = subStepMap.get(parentStep.getLong("id"));
            if(!SWCListUtils.isEmpty(subSteps)){
                Map<String,List<String>> subStepNameIndexMap = new HashMap<>(16);

                for (int j = 0; j < subSteps.size(); j++) {
                    DynamicObject subStep = subSteps.get(j);
                    String substepname = subStep.getString("substepname");
                    if(SWCStringUtils.isEmpty(substepname)){
                        // Sub-step labels combine the parent row and the position under it: the
                        // second sub-step of row 3 is "3.2".
                        errorList.add(ResManager.loadKDString("算发薪向导第{0}行子步骤名称为空。","CalStepHelper_1","swc-hsas-business", "" + (i + 1) + "." + (j+1)));
                    }else{
                        List<String> indexs = subStepNameIndexMap.computeIfAbsent(substepname, o -> new ArrayList<>());
                        indexs.add(String.valueOf(("" + (i + 1) + "." + (j+1))));
                    }
                }
                // Sub-step names are compared only within one parent, so the same name under
                // different parents is allowed.
                for (Map.Entry<String, List<String>> entry : subStepNameIndexMap.entrySet()) {
                    List<String> indexs = entry.getValue();
                    String substepName = entry.getKey();
                    if (indexs.size() > 1) {
                        errorList.add(ResManager.loadKDString("向导步骤“{0}”下的子步骤{1}：子步骤名称“{2}”重复，请调整。",
                                "CalStepHelper_3", "swc-hsas-business", stepname, String.join("、", indexs),substepName));
                    }

                }
            }
        }
        // Duplicate-name messages come after all per-row messages, and their order follows HashMap
        // iteration, so it is not fixed.
        for (Map.Entry<String, List<String>> entry : stepNameIndexMap.entrySet()) {
            List<String> indexs = entry.getValue();
            String stepName = entry.getKey();
            if (indexs.size() > 1) {
                errorList.add(ResManager.loadKDString("向导步骤{0}:向导步骤名称“{1}”重复，请调整。",
                        "CalStepHelper_2", "swc-hsas-business",String.join("、", indexs),stepName));
            }
        }
        return errorList;
    }


    /**
     * Second-stage validation of leaf steps only, meaning steps whose id is no other step's pid.
     * Problems are grouped as message to set of quoted step names and rendered as
     * "“A”、“B”：message".
     */
    public static List<String> checkStep2(DynamicObject cfg){
        //获取所有的步骤
        DynamicObjectCollection cfgtreeent = cfg.getDynamicObjectCollection("cfgtreeent");
        Set<Long> pids = cfgtreeent.stream().map(o -> o.getLong("pid")).collect(Collectors.toSet());
        Map<String, Set<String>> errMap = new HashMap<>();
        List<String> errorMsgs=new ArrayList<>(10);
        // All missing-required-field problems share this one pre-created group. If it stays empty,
        // the size check below leaves it out of the output.
        Set<String> emptySteps = errMap.computeIfAbsent(ResManager.loadKDString("步骤存在必填项未填写，请及时维护。","CalStepHelper_4","swc-hsas-business")
                , o->new HashSet<>());
        for(DynamicObject step:cfgtreeent){
            long id = step.getLong("id");
            if(!pids.contains(id)){
                //只校验最底层级的步骤
                DynamicObject entity = step.getDynamicObject("entity");
                if(entity==null){
                    //步骤必须选择实体
                    addErrorStep(emptySteps, step);
                    // A step without an entity skips its remaining checks, since the filter
                    // condition check needs the entity to resolve metadata.
                    continue;
                }
                //在核算人员开关开启的情况下校验核算人员方案
                if(!valiteFilterFiledIsNull(step,"iscalpersonfilter", "calpersontarget", "calpersonfield")){
                    addErrorStep(emptySteps, step);
                }
                //算薪任务过滤方案
                if(!valiteFilterFiledIsNull(step,"istaskfilter", "tasktarget", "taskfield")){
                    addErrorStep(emptySteps, step);
                }
                //期间过滤方案
                if(!valiteFilterFiledIsNull(step,"isperiodfilter", "periodstartfield", "periodendfield","periodtarget")){
                    addErrorStep(emptySteps, step);
                }
                //单据过滤表达式
                String condition = step.getString("filtercondition");
                if(SWCStringUtils.isNotEmpty(condition)){
                    // The form number is read from the selected record's "entity.number" and
                    // resolved through its form config to an entity type. The saved condition is
                    // then converted to a query filter against that type purely to see whether it
                    // throws.
                    MainEntityType entityType = CalStepHelper.getEntityTypeByBillId(entity.getString("entity.number"));
                    FilterCondition filterCondition = SerializationUtils
                            .fromJsonString(condition, FilterCondition.class);
                    if(!SWCListUtils.isEmpty(filterCondition.getFilterRow())) {
                        try {
                            PermCommonUtil.getQFilterFromFilterCondition(entityType, filterCondition);
                        } catch (KDException e) {
                            // Each distinct exception message becomes its own group. Because the
                            // groups are sets, a step reported twice under the same message
                            // appears once.
                            Set<String> errSteps = errMap.computeIfAbsent(e.getMessage(), o -> new HashSet<>());
                            addErrorStep(errSteps, step);
                        }
                    }
                }
            }
        }
        for (Map.Entry<String, Set<String>> entry : errMap.entrySet()) {
            Set<String> steps = entry.getValue();
            String key = entry.getKey();
            if(steps!=null&&steps.size()>0){
                errorMsgs.add(String.join("、",steps)+ "："+key);
            }
        }
        return errorMsgs;
    }

    /**
     * Third-stage validation of default jump rules. Each row needs a task status and a non-zero
     * step id. Statuses are comma-separated, and any status value seen earlier in any row,
     * including the same row, counts as a duplicate. For example, rows "x,y" and "y" make "y" a
     * duplicate.
     */
    public static List<String> checkStep3(DynamicObject cfg){
        //获取默认跳转规则
        DynamicObjectCollection stepdefpageent = cfg.getDynamicObjectCollection("stepdefpageent");
        Set<String> duplicates = new HashSet<>(16);
        Set<String> statusSet = new HashSet<>(16);
        List<String> errorMsgs=new ArrayList<>();
        for(int i=0;i<stepdefpageent.size();i++){
            DynamicObject ent = stepdefpageent.get(i);
            //默认跳转状态
            String caltaskstatus = ent.getString("caltaskstatus");
            //向导步骤
            long stepentid = ent.getLong("stepentid");
            // A missing-field message is added per row using its 1-based index. Status duplication
            // is still checked on the same row.
            if(SWCStringUtils.isEmpty(caltaskstatus)||stepentid==0L){
                errorMsgs.add(ResManager.loadKDString("默认跳转规则第{0}行存在必填项未填写，请及时维护。","CalStepHelper_9","swc-hsas-business",i+1));
            }
            if(SWCStringUtils.isNotEmpty(caltaskstatus)){
                String[] statusArr = caltaskstatus.split(",");
                for(String status:statusArr){
                    if(SWCStringUtils.isNotEmpty(status)&&!statusSet.add(status)) {
                        duplicates.add(status);
                    }
                }
            }

        }

        // Duplicate values are turned into their localized captions from the task entity's
        // "taskstatus" combo. A value with no matching combo item adds no caption. All duplicates
        // are reported in one message.
        if (duplicates.size() > 0) {
            MainEntityType caltaskType = EntityMetadataCache.getDataEntityType("hsas_calpayrolltask");
            ComboProp statusProperty = (ComboProp) caltaskType.getProperty("taskstatus");
            List<ValueMapItem> comboItems = statusProperty.getComboItems();
            List<String> errStatuCaptions=new ArrayList<>();
            for (String dupStatus : duplicates) {
                for (ValueMapItem comboItem : comboItems) {
                    if (SWCStringUtils.equals(dupStatus, comboItem.getValue())) {
                        errStatuCaptions.add("“"+comboItem.getName().getLocaleValue()+"”");
                    }
                }
            }
            //默认跳转规则配置中的薪资核算任务状态{0}被重复选择，请确认调整。
            errorMsgs.add(ResManager.loadKDString("默认跳转规则配置中的薪资核算任务状态{0}被重复选择，请确认调整。",
                "CalStepHelper_10","swc-hsas-business",String.join("、",errStatuCaptions)));
        }
        return errorMsgs;
    }

    /**
     * Returns false only when the switch field is on and at least one listed field is empty. With
     * the switch off, the result is true whatever the fields hold.
     */
    private static boolean valiteFilterFiledIsNull (DynamicObject step,String switchKey,String ...fields){
        boolean iscalpersonfilter = step.getBoolean(switchKey);
        if(iscalpersonfilter) {
            for(String field:fields){
                String value = step.getString(field);
                if (SWCStringUtils.isEmpty(value)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Wraps the step name in curly quotes for use inside the grouped messages of checkStep2.
     */
    private static void addErrorStep(Set<String> errorStep,DynamicObject step){
        String stepname = getStepName(step);
        errorStep.add("“"+stepname+"”");
    }

    /**
     * Top-level rows carry "stepname" and sub-step rows carry "substepname", so the second field
     * is tried when the first is empty.
     */
    private static String getStepName(DynamicObject step){
        String stepname = step.getString("stepname");
        if(SWCStringUtils.isEmpty(stepname)){
            stepname = step.getString("substepname");
        }
        return stepname;
    }

    /**
     * Resolves a form id to its form config and then to the main entity type registered under that
     * config's entity type id.
     */
    public static MainEntityType getEntityTypeByBillId(String page) {
        FormConfig formConfig = FormMetadataCache.getFormConfig(page);
        return EntityMetadataCache.getDataEntityType(formConfig.getEntityTypeId());
    }
    
    /**
     * 获取自定义参数
     */
    public static Map<String,Object> getCustomData(DynamicObject dataEntity){
		//获取所有的步骤
		DynamicObjectCollection cfgtreeent = dataEntity.getDynamicObjectCollection("cfgtreeent");
		// Builds the parameter map for the step wizard: "isPre" false, a "timestamp" in epoch
		// milliseconds as a string, and "steps" in collection order. Ids are emitted as strings.
		List<DynamicObject> parentSteps = cfgtreeent.stream().filter(o -> o.getLong("pid") == 0).collect(Collectors.toList());
		Map<Long, List<DynamicObject>> stepMap = cfgtreeent.stream().filter(o -> o.getLong("pid") != 0).collect(Collectors.groupingBy(o -> o.getLong("pid")));
		Map<String, Object> param = new HashMap<>(16);
		List<Map<String,Object>> steps = new ArrayList<>(10);
		param.put("isPre",Boolean.FALSE);
		param.put("steps",steps);
		param.put("timestamp",String.valueOf(System.currentTimeMillis()));
		for(DynamicObject parentStep:parentSteps){
			Map<String,Object> parentStepParam = new HashMap<>(16);
			long parentId =parentStep.getLong("id");
			parentStepParam.put("id",String.valueOf(parentId));
			parentStepParam.put("name",parentStep.getString("stepname"));
			parentStepParam.put("desc",parentStep.getString("stepdesc"));
			List<Map<String,Object>> substepParams = new ArrayList<>(10);
			parentStepParam.put("subSteps",substepParams);
			List<DynamicObject> substeps = stepMap.get(parentId);
			//若为最底层级的步骤，则正常使用；否则，设置为不可使用
			parentStepParam.put("enable",SWCListUtils.isEmpty(substeps));
			//若有子集的步骤，则需要处理子步骤
			if(!SWCListUtils.isEmpty(substeps)){
				for(DynamicObject substep:substeps){
					Map<String,Object> substepParam = new HashMap<>(16);
					long subId =substep.getLong("id");
					substepParam.put("id",String.valueOf(subId));
					substepParam.put("name",substep.getString("substepname"));
					substepParam.put("desc",substep.getString("stepdesc"));
					substepParam.put("enable",Boolean.TRUE);
					substepParam.put("supplement","");
					substepParams.add(substepParam);
				}
			}
			steps.add(parentStepParam);
		}
		return param;
    }
    
    /**
     * Mutates cfg in place. Steps that have children lose all entity and filter settings. Leaf
     * steps lose only the settings of switches that are off.
     */
    public static void removeUnusedInfo(DynamicObject cfg){
        //获取所有的步骤
        DynamicObjectCollection cfgtreeent = cfg.getDynamicObjectCollection("cfgtreeent");
        Set<Long> pids = cfgtreeent.stream().map(o -> o.getLong("pid")).collect(Collectors.toSet());
        //移除步骤中不需要的信息
        for (DynamicObject ent:cfgtreeent){
            if(pids.contains(ent.getLong("id"))){
                ent.set("iscalpersonfilter",Boolean.FALSE);
                ent.set("entity",null);
                ent.set("calpersontarget",null);
                ent.set("calpersonfield",null);
                ent.set("istaskfilter",Boolean.FALSE);
                ent.set("tasktarget",null);
                ent.set("taskfield",null);
                ent.set("isperiodfilter",Boolean.FALSE);
                // The period start and end fields are reset to "startdate" and "enddate" rather
                // than nulled, both here and for leaf steps with the period switch off, so those
                // two fields always keep a value.
                ent.set("periodstartfield","startdate");
                ent.set("periodendfield","enddate");
                ent.set("periodtarget",null);
                ent.set("filtercondition",null);
            }else{
                //最底层级的步骤按开关清除未启用的过滤信息
                boolean iscalpersonfilter = ent.getBoolean("iscalpersonfilter");
                if(!iscalpersonfilter){
                    ent.set("calpersontarget",null);
                    ent.set("calpersonfield",null);
                }
                boolean istaskfilter = ent.getBoolean("istaskfilter");
                if(!istaskfilter){
                    ent.set("tasktarget",null);
                    ent.set("taskfield",null);
                }
                boolean isperiodfilter = ent.getBoolean("isperiodfilter");
                if(!isperiodfilter){
					ent.set("periodstartfield", "startdate");
					ent.set("periodendfield", "enddate");
                    ent.set("periodtarget",null);
                }
            }
        }
    }
  
    /**
     * Collects qualifying toolbar buttons of the list form as id to name. LinkedHashMap keeps
     * metadata order, with each button placed before its nested items.
     */
    public static Map<String,String> getBtnInfo(String billFormId){
        Map<String, Object> toolBar = FormMetadataCache.getListToolBar(billFormId);
		Map<String, String> btnMap = new LinkedHashMap<>(16);
		List items =(List)toolBar.get("items");
		getBtnInfo(items, btnMap);
		return btnMap;
    }
    
    /**
     * A button qualifies only when it has a non-empty id and an "opk" or "operationKey" key.
     * Nested "items" are scanned even when the parent does not qualify. A repeated id overwrites
     * the name but keeps its first position.
     */
    private static void getBtnInfo(List items,Map<String, String> btnMap) {
    	 if(items!=null&&!items.isEmpty()){
    	    for(Object item:items){
                if(item instanceof Map){
                    Map btn = (Map)item;
                    String id =(String)btn.get("id");
                    Object text = btn.get("text");
                    String name = null;
                    Object opk = btn.get("opk");
                    Object operationKey = btn.get("operationKey");
                    // The name is taken from "text" in the current request language, falling back
                    // to zh_CN. "title" is consulted only when "text" is not a map, so the name
                    // can stay null.
                    if(text instanceof Map) {
                        name = (String)((Map) text).get(RequestContext.get().getLang().toString());
                       if(SWCStringUtils.isEmpty(name)) {
                           name = (String) ((Map) text).get(Lang.zh_CN.toString());
                       }
                    }else{
                        Object title = btn.get("title");
                        if(title instanceof Map){
                            name = (String)((Map)title).get(RequestContext.get().getLang().toString());
                            if(SWCStringUtils.isEmpty(name)) {
                                name = (String) ((Map) title).get(Lang.zh_CN.toString());
                            }
                        }
                    }
                    if(SWCStringUtils.isNotEmpty(id)&&(opk!=null||operationKey!=null)) {
                        btnMap.put(id, name);
                    }
                    Object subItems = btn.get("items");
                    if(subItems instanceof List&&((List)subItems).size()>0){
                        CalStepHelper.getBtnInfo((List)subItems,btnMap);
                    }
                }

            }
        }
    }
    
    /**
     * 是否开启单据引导，
     * 若灰度标识未内测，则返回【开启】，即不影响原业务逻辑。
     */
    public static boolean isEnableCalstep() {
		return !SWCGrayFeatureListServiceHelper
				.isGrayBoxTesting(SWCGrayFeatureListServiceHelper.FEATURE_NUMBER_CALSTEP);
	}
}
