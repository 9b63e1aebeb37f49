/*
 * Runs InterCollaborTypeSaveOp, FeatureDefinitionSaveOp, ConfigmatrixOp and FeatureTypeOp through
 * OperationHost.run, which takes an operation key and bills and returns each bill's error
 * messages. The tests then check the messages and what was stored or stamped. obj builds bills in
 * memory without saving them, and rows appends entry rows to them.
 */
package kd.bd.mpdm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.opplugin.materialplan.InterCollaborTypeSaveOp;
import kd.bd.mpdm.opplugin.prdsel.FeatureDefinitionSaveOp;
import kd.bd.mpdm.opplugin.proConfig.ConfigmatrixOp;
import kd.bd.mpdm.opplugin.proConfig.FeatureTypeOp;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.OperationHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class OpPluginTest {

    /**
     * Values are set as given, with no BigDecimal conversion, unlike TestData.obj.
     */
    private static DynamicObject obj(String entity, Object... nameValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            object.set((String) nameValues[i], nameValues[i + 1]);
        }
        return object;
    }

    private static void rows(DynamicObject bill, String entry, DynamicObject... rows) {
        bill.getDynamicObjectCollection(entry).addAll(Arrays.asList(rows));
    }

    @Test
    void interCollaborTypeSaveChecksTheOrgsOfTypesAAndB() {
        DynamicObject org1 = obj("bos_org", "id", 1L);
        DynamicObject org2 = obj("bos_org", "id", 2L);
        DynamicObject aNoOrg = obj("t", "type", "A", "createorg", org1);
        // product_org here is a separate object with the same id 1 as createorg and still fails,
        // so orgs are expected to be compared by id.
        DynamicObject aSameOrg = obj("t", "type", "A", "createorg", org1, "product_org", obj("bos_org", "id", 1L));
        DynamicObject bNoOrg = obj("t", "type", "B", "createorg", org1, "product_org", org2);
        DynamicObject bSameOrg = obj("t", "type", "B", "createorg", org1, "supply_org", obj("bos_org", "id", 1L));
        DynamicObject aGood = obj("t", "type", "A", "createorg", org1, "product_org", org2);
        DynamicObject other = obj("t", "type", "C", "createorg", org1);
        // A type other than A or B, and a bill with no createorg, are expected to pass without
        // messages.
        DynamicObject noCreateOrg = obj("t", "type", "A");

        Map<DynamicObject, List<String>> errors = OperationHost.run(new InterCollaborTypeSaveOp(), "save",
            aNoOrg, aSameOrg, bNoOrg, bSameOrg, aGood, other, noCreateOrg);

        assertEquals(Collections.singletonList("类型=本组织计划，受托组织生产，生产组织不能为空。"), errors.get(aNoOrg));
        assertEquals(Collections.singletonList("类型=本组织计划，受托组织生产，生产组织不能等于创建组织。"), errors.get(aSameOrg));
        assertEquals(Collections.singletonList("类型=本组织生产，受托组织供货，供货组织不能为空。"), errors.get(bNoOrg));
        assertEquals(Collections.singletonList("类型=本组织生产，受托组织供货，供货组织不能等于创建组织。"), errors.get(bSameOrg));
        assertTrue(errors.get(aGood).isEmpty() && errors.get(other).isEmpty() && errors.get(noCreateOrg).isEmpty());
        // The passing bill is stored, while a failing one keeps primary key 0.
        assertNotNull(BusinessDataServiceHelper.loadSingle(aGood.getPkValue(), "t"));
        assertEquals(0L, aNoOrg.getPkValue());
    }

    private static DynamicObject feature(String number, String featureType) {
        return obj("bd_feature", "number", number, "featuretype", featureType);
    }

    @Test
    void featureDefinitionSaveChecksCodeRulesDefaultRowAndValues() {
        DynamicObject rule = obj("rule", "id", 7L, "number", "R7");
        // badDigits also repeats rule R7, yet only the code message is expected, so a code error
        // is expected to stop the other checks for that bill.
        DynamicObject badDigits = feature("123", "A");
        rows(badDigits, "configentity", obj("configentity", "seq", 1, "featurerule", rule), obj("configentity", "seq", 2, "featurerule", rule));
        DynamicObject badUnderscores = feature("___", "A");
        DynamicObject repeatedRules = feature("ab_1", "B");
        // The first use of R7 in an entry is allowed, and each later one is reported with its seq
        // rather than its position: configentity rows 2 and 3, and the tree row with seq 4 rather
        // than 2. Tree rows are checked apart from config rows, since the tree row with seq 1 is
        // not reported.
        rows(repeatedRules, "configentity", obj("configentity", "seq", 1, "featurerule", rule),
            obj("configentity", "seq", 2, "featurerule", rule), obj("configentity", "seq", 3, "featurerule", rule));
        rows(repeatedRules, "treeentryentity", obj("treeentryentity", "seq", 1, "entryconfigrule", rule, "entryvalue", "x"),
            obj("treeentryentity", "seq", 4, "entryconfigrule", rule, "entryvalue", "y"));

        Map<DynamicObject, List<String>> errors = OperationHost.run(new FeatureDefinitionSaveOp(), "save", badDigits, badUnderscores, repeatedRules);

        String codeError = "“编码”只可以输入字母、阿拉伯数字+下划线“_”，且不能输入纯数字或纯下划线。";
        assertEquals(Collections.singletonList(codeError), errors.get(badDigits));
        assertEquals(Collections.singletonList(codeError), errors.get(badUnderscores));
        assertEquals(Arrays.asList("配置规则第2行中的配置规则R7重复，请修改。", "配置规则第3行中的配置规则R7重复，请修改。",
            "特征值第4行中的配置规则R7重复，请修改。"), errors.get(repeatedRules));

        DynamicObject twoDefaults = feature("a-1", "B");
        // Two preferred rows at one level fail, while the repeated value x is not reported for
        // featuretype B.
        rows(twoDefaults, "treeentryentity", obj("treeentryentity", "id", 1L, "isdefaultvalue", true, "entryvalue", "x"),
            obj("treeentryentity", "id", 2L, "isdefaultvalue", true, "entryvalue", "x"));
        assertEquals(Collections.singletonList("同一层级的特征值仅允许一行分录设置为首选。"),
            OperationHost.run(new FeatureDefinitionSaveOp(), "save", twoDefaults).get(twoDefaults));

        DynamicObject textValues = feature("text", "A");
        // For featuretype A the values must differ when case is ignored, so Red and red clash.
        rows(textValues, "treeentryentity", obj("treeentryentity", "entryvalue", "Red"), obj("treeentryentity", "entryvalue", "red"));
        assertEquals(Collections.singletonList("特征值应该唯一(不区分大小写)。"),
            OperationHost.run(new FeatureDefinitionSaveOp(), "save", textValues).get(textValues));

        DynamicObject otherValues = feature("other", "B");
        // For featuretype B the same pair passes, as does a single preferred row.
        rows(otherValues, "treeentryentity", obj("treeentryentity", "isdefaultvalue", true, "entryvalue", "Red"), obj("treeentryentity", "entryvalue", "red"));
        assertTrue(OperationHost.run(new FeatureDefinitionSaveOp(), "save", otherValues).get(otherValues).isEmpty());
    }

    private static DynamicObject matrixRow(String group, DynamicObject column, String value) {
        // columnname copies the column's name, which the messages show in brackets.
        return obj("matrixentry", "group", group, "featurecolumnid", column, "featurevalue", value, "columnname", column.getString("name"));
    }

    @Test
    void configmatrixChecksKeyFeatureRepeatedValuesAndEmptySubmit() {
        DynamicObject noKey = obj("mat", "number", "M1");
        rows(noKey, "featureentry", obj("featureentry", "entrykey", false));
        // The two identical matrix rows are not reported; only the missing key feature is.
        rows(noKey, "matrixentry", matrixRow("g", obj("col", "id", 1L, "name", "c"), "v"), matrixRow("g", obj("col", "id", 1L, "name", "c"), "v"));
        DynamicObject text = obj("col", "id", 2L, "featuretype", "A", "name", "颜色");
        DynamicObject number = obj("col", "id", 3L, "featuretype", "B", "name", "尺寸");
        DynamicObject textRepeat = obj("mat", "number", "M2");
        rows(textRepeat, "featureentry", obj("featureentry", "entrykey", true));
        // Red in column 颜色, group g, clashes with the later red in the same column and group. The
        // 尺寸 row and the group h row do not clash, and the message names the later value.
        rows(textRepeat, "matrixentry", matrixRow("g", text, "Red"), matrixRow("g", number, "Red"), matrixRow("h", text, "red"),
            matrixRow("g", text, "red"));
        DynamicObject rawRepeat = obj("mat", "number", "M3");
        // With no feature rows no key-feature message appears. For featuretype B only an exact
        // repeat counts, so l passes and the second L is reported once.
        rows(rawRepeat, "matrixentry", matrixRow("g", number, "L"), matrixRow("g", number, "l"), matrixRow("g", number, "L"));
        DynamicObject distinct = obj("mat", "number", "M4");
        rows(distinct, "matrixentry", matrixRow("g", text, "Red"), matrixRow("g", number, "Red"), matrixRow("h", text, "red"));

        Map<DynamicObject, List<String>> errors = OperationHost.run(new ConfigmatrixOp(), "save", noKey, textRepeat, rawRepeat, distinct);

        assertEquals(Collections.singletonList("配置矩阵[M1]的特征中至少有一个关键特征。"), errors.get(noKey));
        assertEquals(Collections.singletonList("配置矩阵[M2]的矩阵列[颜色]中特征值[red]不能重复（不区分大小写）。"), errors.get(textRepeat));
        assertEquals(Collections.singletonList("配置矩阵[M3]的矩阵列[尺寸]中特征值[L]不能重复。"), errors.get(rawRepeat));
        assertTrue(errors.get(distinct).isEmpty());

        DynamicObject empty = obj("mat", "number", "M5");
        DynamicObject alsoEmpty = obj("mat", "number", "M6");
        Map<DynamicObject, List<String>> submitted = OperationHost.run(new ConfigmatrixOp(), "submit", empty, alsoEmpty);
        // On submit, each bill lacking features and matrix gets its own message with its number,
        // while saving an empty bill and auditing noKey pass.
        assertEquals(Collections.singletonList("配置矩阵[M5]的【特征】或【配置矩阵】不能为空。"), submitted.get(empty));
        assertEquals(Collections.singletonList("配置矩阵[M6]的【特征】或【配置矩阵】不能为空。"), submitted.get(alsoEmpty));
        assertTrue(OperationHost.run(new ConfigmatrixOp(), "save", empty).get(empty).isEmpty());
        assertTrue(OperationHost.run(new ConfigmatrixOp(), "audit", noKey).get(noKey).isEmpty());
    }

    @Test
    void featureTypeStampsTheCurrentUserAndTime() {
        // The user is stored first so that enableuser.name resolves to the stored name, both on
        // the bill and after reloading.
        SaveServiceHelper.save(new DynamicObject[] {obj("bos_user", "id", 42L, "name", "张三")});
        RequestContext.get().setCurrUserId(42L);
        DynamicObject type = obj("bd_featuretype", "number", "T1");

        // Enable stamps the enabling user and time and stores the bill.
        OperationHost.run(new FeatureTypeOp(), "enable", type);
        assertEquals("张三", type.getString("enableuser.name"));
        assertNotNull(type.getDate("enabletime"));
        assertEquals("张三", BusinessDataServiceHelper.loadSingle(type.getPkValue(), "bd_featuretype").getString("enableuser.name"));

        OperationHost.run(new FeatureTypeOp(), "disable", type);
        // Disable clears the enable stamp and sets the disabling user, read back as id 42, and its
        // time; enabling again clears the disable stamp.
        assertNull(type.get("enableuser"));
        assertNull(type.get("enabletime"));
        assertEquals(42L, type.getLong("disableuser"));
        assertNotNull(type.getDate("disabletime"));

        OperationHost.run(new FeatureTypeOp(), "enable", type);
        assertNull(type.get("disableuser"));
        assertNull(type.get("disabletime"));

        OperationHost.run(new FeatureTypeOp(), "audit", type);
        // Audit sets the auditor to the current user id and sets a time; unaudit clears both.
        assertEquals(42L, type.getLong("auditor"));
        assertNotNull(type.getDate("audittime"));
        OperationHost.run(new FeatureTypeOp(), "unaudit", type);
        assertNull(type.get("auditor"));
        assertNull(type.get("audittime"));
    }
}
