/*
 * Holds the field keys, entity keys and option values shared by the payroll-scene forms and
 * services, such as SWCPayRollSceneService. Constants ending in _ID or _NAME are dotted property
 * paths built from a base-data key, for example "callistrule" plus ".id", so queries and
 * DynamicObject getters read the referenced record's id or name rather than the record itself.
 * Single-character values such as "0", "1" and "2" are stored option codes that are compared as
 * strings.
 */
package kd.swc.hsas.business.payrollscene.constant;

/**
 * @Description 工资核算场景常量
 */
public class SWCPayRollSceneConstant {

    /**
     * The private constructor stops instantiation, because the class only holds static constants.
     */
    private SWCPayRollSceneConstant(){
    	
    }

    /** 核算项取值方案*/
    public static final String CAL_LIST_RULE = "callistrule";
    /** 核算项取值方案配置*/
    public static final String KEY_CAL_STEP_CFG="calstepcfg";
    /**
     * The version counterpart of KEY_CAL_STEP_CFG, formed by adding a "v" suffix in the same way
     * PAY_ROLL_SCENE_VERSION adds one to PAY_ROLL_SCENE.
     */
    public static final String KEY_CAL_STEP_CFGV="calstepcfgv";
    public static final String CAL_LIST_RULE_ID = CAL_LIST_RULE + ".id";

    /** 核算项列表*/
    public static final String CAL_LIST_VIEW = "callistview";
    public static final String CAL_LIST_VIEW_ID = CAL_LIST_VIEW + ".id";

    /** 核算项计算规则*/
    public static final String CAL_RULE = "calrule";
    public static final String CAL_RULE_ID = CAL_RULE + ".id";

    /** 期间类型*/
    public static final String PERIOD_TYPE = "periodtype";
    public static final String PERIOD_TYPE_ID = PERIOD_TYPE + ".id";

    /** 薪资核算方案*/
    public static final String SALARY_CALC_STYLE = "salarycalcstyle";

    /** 薪资核算方案状态*/
    public static final String SALARY_CALC_STYLE_STATUS = "salarycalstyle";

    /** 薪资核算方案状态_适应单离的方案*/
    public static final String SALARY_CALC_STYLE_NORMAL_STATUS = "1";
    /**
     * Building these paths from SALARY_CALC_STYLE keeps them in step if the base key changes. The
     * service reads each border row's calculation style id and name through them.
     */
    public static final String SALARY_CALC_STYLE_ID = SALARY_CALC_STYLE + ".id";
    public static final String SALARY_CALC_STYLE_NAME = SALARY_CALC_STYLE + ".name";

    /** 是否有附加条件*/
    public static final String ATTACH_CONDITION = "attachcondition";
    /**
     * These values are compared as strings against the attachcondition field. Only "1" makes a
     * border row require at least one business-data entry.
     */
    public static final String HAS_BIZ_DATA = "1";
    public static final String NOT_NEED_BIZ_DATA = "0";

    /**
     * Serves three purposes: the name of the multi-select business-data collection on each border
     * row, a customKey that selects the hsbs_bizitem entity for F7 filtering, and the error mark
     * for rows that have no business data.
     */
    public static final String MULTI_BIZ_DATA = "calbordermulbd";
    /**
     * The error mark under which the names of business items that are not both audited and enabled
     * are reported.
     */
    public static final String ERR_BIZ_DATA = "errMulBd";

    /** 是否编辑操作*/
    public static final String IS_EDIT_OPT = "isEditOpt";
    /** 父页面Id*/
    public static final String PARENT_PAGE_ID = "parentPageId";

    /** 回调属性*/
    public static final String PAY_ROLL_SCENE_APP_CACHE = "PayRollSceneAppCache";

    /** 国家地区*/
    public static final String COUNTRY = "country";
    public static final String COUNTRY_ID = COUNTRY + ".id";

    /** 人力云的组织bos基类Id*/
    public static final String ORG_ID = "org.id";

    /** 业务数据是否参与生成核算名单*/
    public static final String BIZ_DATA_USE_TO_GEN_LIST = "islistgenerate";

    /** 业务数据是否循环*/
    public static final String BIZ_DATA_CYCLE = "cycle";
    /**
     * String flags for the cycle field: "1" means the business data recurs and "0" means it does
     * not.
     */
    public static final String BIZ_DATA_CYCLE_YES = "1";
    public static final String BIZ_DATA_CYCLE_NO = "0";

    /** 薪资核算场景*/
    public static final String PAY_ROLL_SCENE = "payrollscene";
    /** 薪资核算场景版本*/
    public static final String PAY_ROLL_SCENE_VERSION = "payrollscenev";
    /** 薪资核算场景Id*/
    public static final String PAY_ROLL_SCENE_ID = PAY_ROLL_SCENE+".id";

    /** 是否为详情界面*/
    public static final String IS_DETAIL_VIEW = "isDetail";

    /** 逗号*/
    public static final String COMMA_SEPARATOR = "CommaSeparator";

    /** 工资条列表视图*/
    public static final String SALARY_SLIP_VIEW = "salaryslipview";
    public static final String SALARY_SLIP_VIEW_ID = SALARY_SLIP_VIEW+".id";

    /** 多维汇总项配置*/
    public static final String PAY_ROLL_GRP_MUL_SUM = "payrollgrpmulsum";

    /**发薪组织间工资核算调整*/
    public static final String PRORATIONCAL = "prorationcal";

    /**发薪组织间工资规则配置*/
    public static final String PRORATIONGENRULE = "prorationgenrule";

    /**
     * A fixed scheme id, typed as a Long so it can be compared with boxed ids.
     */
    public static final Long COMMON_SCHEME_ID = 1918904332716171264L;

	/** DB Store:不参与数据分割*/
    public static final String PRORATIONCAL_NO = "0";

    /** DB Store:参与数据分割*/
    public static final String PRORATIONCAL_YES = "1";

    /** 查询或者创建Task时，场景查询的方式: 按场景Id*/
    public static final String PAYROLLSCENE_QUERY_TYPE_PKID = "1";

    /** 查询或者创建Task时，场景查询的方式: 按场景Id+版本Id*/
    public static final String PAYROLLSCENE_QUERY_TYPE_SCENEID = "2";

    /**
     * The field that switches payslip issuing on. The service reads it with getBoolean, and when
     * it is set the salary slip view is added to the fields checked for audit and enable status.
     */
    public static final String LSSUE_PAY_SLIP="lssuepayslip";
    public static final String LSSUE_PAY_SLIP_YSE="1";
    public static final String LSSUE_PAY_SLIP_NO="0";

    /**
     * 拉取考勤：是否启用拉取考勤数据
     */
    public static final String KEY_IS_ENABLE_ATT = "isenableatt";

    /**
     * 拉取考勤：关联考勤期间
     */
    public static final String KEY_MATCH_ATT_PERIOD = "matchattperiod";

    //考勤期间的选项，本期，上期，上上期
    public static final String FIELD_MATCH_ATT_PERIOD_CURRENT = "0";
    /**
     * Codes for matchattperiod: "0" is the current period, "1" the previous one and "2" the one
     * before that.
     */
    public static final String FIELD_MATCH_ATT_PERIOD_LAST = "1";
    public static final String FIELD_MATCH_ATT_PERIOD_BEFORE_LAST = "2";

    /**
     * 核算后操作：关联的方案
     */
    public static final String AFTER_CAL_TYPE_CAL = "1";
    /**
     * These codes are values of the aftercaltype field. SCHEME_AFTER_CAL_FIELD is the id path of
     * the schemeaftercal reference.
     */
    public static final String AFTER_CAL_TYPE_UNCAL = "2";
    public static final String SCHEME_AFTER_CAL_KEY = "schemeaftercal";
    public static final String SCHEME_AFTER_CAL_FIELD = "schemeaftercal.id";
    public static final String AFTER_CAL_TYPE_KEY = "aftercaltype";
    /**
     * Used both as a customKey for F7 filtering, mapped to hsas_genbizdata, and as the base of the
     * "genbizdata.id" path read from a scene.
     */
    public static final String GEN_BIZ_DATA_KEY = "genbizdata";

    /**
     * The after-calculation scheme id, reached through a payrollscene reference. It is meant for
     * entities that point to a scene rather than for the scene itself.
     */
    public static final String SCENE_SCHEME_AFTER_CAL = "payrollscene.schemeaftercal.id";
}
