/*
 * validate picks checks by operation key. "save" runs saveVal, "submit" runs saveVal and then
 * submitVal, and any other key runs nothing. saveVal first checks each entity's key features, and
 * checks its matrix values only if that passes. submitVal requires that at least one of the
 * feature entry and the matrix entry has rows. The short field names here must match the
 * entry-qualified keys that ConfigmatrixOp loads.
 */
package kd.bd.mpdm.opplugin.proConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ConfigmatrixVal extends AbstractValidator {

    private static final String ENTRY_FEATURE = "featureentry";
    private static final String ENTRY_MATRIX = "matrixentry";
    private static final String NUMBER = "number";
    private static final String ENTRY_ENTRYKEY = "entrykey";
    private static final String ENTRY_MATRIX_GROUP = "group";
    private static final String ENTRY_MATRIX_FEATURVALUE = "featurevalue";
    private static final String ENTRY_MATRIX_FEATURCOLID = "featurecolumnid";
    private static final String ENTRY_MATRIX_COLUMNNAME = "columnname";
    @Override
    public void validate() {

        String operateKey = getOperateKey();

        ExtendedDataEntity[] dataEntities = this.dataEntities;

        switch (operateKey) {
            case "save":
                saveVal(dataEntities);
                break;
            case "submit":
                saveVal(dataEntities);
                // Because submit repeats the save checks, one entity can get both a save error and
                // the empty-entries error.
                submitVal(dataEntities);
                break;
            default:
                break;
        }
    }

    /**
     * 提交时的校验
     *
     * @param dataEntities dataEntities
     */
    private void submitVal(ExtendedDataEntity[] dataEntities) {
        if (dataEntities == null ) {
            return;
        }
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity = dataEntities[i].getDataEntity();
            if (dataEntity == null) {
                break;
            }
            // 编码
            String number = dataEntity.getString(NUMBER);
            // 特征分录
            DynamicObjectCollection featureEntryDOC = dataEntity.getDynamicObjectCollection(ENTRY_FEATURE);
            // 配置矩阵分录
            DynamicObjectCollection matrixEntryDOC = dataEntity.getDynamicObjectCollection(ENTRY_MATRIX);
            // An error is raised only when both entries are missing or empty. For example, a
            // matrix with no features but one matrix row passes.
            if ((featureEntryDOC == null || featureEntryDOC.isEmpty()) && (matrixEntryDOC == null || matrixEntryDOC.isEmpty())) {
                addErrorMessage(dataEntities[i],
                        String.format(ResManager.loadKDString("配置矩阵[%1$s]的【特征】或【配置矩阵】不能为空。",
                        "ConfigmatrixVal_3", "bd-mpdm-opplugin"), number));
            }
        }
    }

    /**
     * 保存时的校验
     *
     * @param dataEntities dataEntities
     */
    private void saveVal(ExtendedDataEntity[] dataEntities) {
        if (dataEntities == null ) {
            return;
        }
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity = dataEntities[i].getDataEntity();
            if (dataEntity == null) {
                break;
            }
            // 编码
            String number = dataEntity.getString(NUMBER);

            // 关键特征校验不通过时不做其他校验
            DynamicObjectCollection featureEntryDOC = dataEntity.getDynamicObjectCollection(ENTRY_FEATURE);
            // When no key feature is found, that entity's matrix value check is skipped, so only
            // the key feature message is reported.
            if(featureEntryDOC != null && !checkEntryKey(dataEntities[i],number,featureEntryDOC)){
                continue;
            }

            DynamicObjectCollection matrixEntryDOC = dataEntity.getDynamicObjectCollection(ENTRY_MATRIX);
            if(matrixEntryDOC != null && !checkEntryMatrixVal(dataEntities[i],number,matrixEntryDOC)){
                continue;
            }

        }
    }

    /**
     * 校验配置矩阵分录中，相同的配置矩阵中，同一个特征列下，不能出现重复的特征值。
     * @param dataEntity 数据包
     * @param number 配置矩阵编码
     * @param matrixEntryDOC matrixEntryDOC
     * @return flag
     */
    private boolean checkEntryMatrixVal(ExtendedDataEntity dataEntity,String number, DynamicObjectCollection matrixEntryDOC) {
        // Values are kept in a map keyed by group, then by column id, holding a set of values. The
        // check stops at the first repeat, so it adds at most one error per entity. Example: in
        // group G and column 5, "Red" then "red" with featuretype "A" report message _2 for "red".
        // With any other type the two values are distinct.
        boolean checkFlag = true;
        if(matrixEntryDOC == null){
            return checkFlag;
        }
        // 例：{追分矩阵：{颜色：[红色，黄色，绿色]}}
        Map<String,Map<Long,Set<String>>> groupValMap = new HashMap<>(8);
        // 遍历配置矩阵
        for (DynamicObject matrixEntryDO : matrixEntryDOC) {
            // 所属矩阵
            String group = matrixEntryDO.getString(ENTRY_MATRIX_GROUP);
            // 取groupValMap中矩阵对应的value，如果不存在(默认值)new HashMap<>(8)
            Map<Long,Set<String>> columnMap = groupValMap.getOrDefault(group,new HashMap<>(8));

            // 特征值所属列类型，字符型特征值需要不区分大小写
            DynamicObject featureColumDO = matrixEntryDO.getDynamicObject(ENTRY_MATRIX_FEATURCOLID);
            // Rows with no column reference share id 0 and an empty type. Their values are
            // compared with each other, case-sensitively.
            Long featureColumnID = 0L;
            String featureType = "";
            if(featureColumDO != null){
                featureColumnID = featureColumDO.getLong("id");
                featureType = featureColumDO.getString("featuretype");
            }

            // 特征值值
            String featureValue = matrixEntryDO.getString(ENTRY_MATRIX_FEATURVALUE);
            // 文本型不区分大小写 转化为小写
            if(StringUtils.equals("A",featureType) && StringUtils.isNotEmpty(featureValue)){
                featureValue = featureValue.toLowerCase();
            }
            // 所属列
            String featureColumn = matrixEntryDO.getString(ENTRY_MATRIX_COLUMNNAME);

            // 从Map中取相同特征列的特征值value，如果不存在则（默认值）为new HashSet<>(8)
            Set<String> valueSet = columnMap.getOrDefault(featureColumnID,new HashSet<>(8));
            // 判断特征值是否重复
            if(StringUtils.isNotEmpty(featureValue) && valueSet.contains(featureValue)){
                if(!StringUtils.equals("A",featureType)){
                    // The message shows the value as entered, not the lowercased form used for the
                    // comparison.
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("配置矩阵[%1$s]的矩阵列[%2$s]中特征值[%3$s]不能重复。",
                                    "ConfigmatrixVal_1", "bd-mpdm-opplugin"),number,featureColumn,matrixEntryDO.getString(ENTRY_MATRIX_FEATURVALUE)));
                }else{
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("配置矩阵[%1$s]的矩阵列[%2$s]中特征值[%3$s]不能重复（不区分大小写）。",
                                    "ConfigmatrixVal_2", "bd-mpdm-opplugin"),number,featureColumn,matrixEntryDO.getString(ENTRY_MATRIX_FEATURVALUE)));
                }
                checkFlag = false;
                break;
            }else{
                valueSet.add(featureValue);
                columnMap.put(featureColumnID,valueSet);
                // The put-backs are needed because getOrDefault does not insert the new map or
                // set.
                groupValMap.put(group,columnMap);
            }
        }
        return checkFlag;
    }

    /**
     * 特征中关键特征校验，至少需要指定一个关键特征，否则提示
     * @param dataEntity 数据包
     * @param number 配置矩阵编码
     * @param featureEntryDOC 特征分录
     * @return flag
     */
    private boolean checkEntryKey(ExtendedDataEntity dataEntity,String number,DynamicObjectCollection featureEntryDOC) {

        // An empty or missing feature entry returns true, so a key feature is required only when
        // feature rows exist. Null rows are skipped in the count.
        boolean flag = true;
        if (featureEntryDOC == null) {
            return flag;
        } else if (featureEntryDOC.isEmpty()) {
            return flag;
        }
        // 是否关键特征
        boolean entryKey;
        int count = 0;
        for (DynamicObject featureDO : featureEntryDOC) {
            if (featureDO == null) {
                continue;
            }
            entryKey = featureDO.getBoolean(ENTRY_ENTRYKEY);
            if (entryKey) {
                count++;
            }
        }
        if (count == 0) {
            addErrorMessage(dataEntity,
                    String.format(ResManager.loadKDString("配置矩阵[%1$s]的特征中至少有一个关键特征。",
                            "ConfigmatrixVal_0", "bd-mpdm-opplugin"), number));
            flag = false;
        }
        return flag;
    }

}
