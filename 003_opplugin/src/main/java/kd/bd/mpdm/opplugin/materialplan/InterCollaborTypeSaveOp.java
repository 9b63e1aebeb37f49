/*
 * Runs a save check on each collaboration type record. Records that have a create org are checked
 * according to their type. Type "A" needs a product org that differs from the create org. Type "B"
 * needs a supply org that differs from the create org. onPreparePropertys adds the four fields the
 * validator reads to the operation's field keys, so they are present on the data entities it sees.
 */
package kd.bd.mpdm.opplugin.materialplan;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 组织间协作类型 [保存] 校验
 */
public class InterCollaborTypeSaveOp extends AbstractOperationServicePlugIn {
  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    e.getFieldKeys().add("type");
    e.getFieldKeys().add("createorg");
    e.getFieldKeys().add("product_org");
    e.getFieldKeys().add("supply_org");
  }

  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {
    super.onAddValidators(e);
    e.addValidator(new AbstractValidator() {
      @Override
      public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
          DynamicObject baseData = dataEntity.getDataEntity();
          String type = baseData.getString("type");
          DynamicObject createorg = baseData.getDynamicObject("createorg");
          // A record with no create org skips both branches, so neither org field is required and
          // no error is raised.
          if (createorg == null) {
            continue;
          }
          // Any type other than "A" or "B", including null, passes with no check.
          if (StringUtils.equals(type, "A")) {
            DynamicObject productOrg = baseData.getDynamicObject("product_org");
            if (productOrg == null) {
              this.addErrorMessage(dataEntity,
                  ResManager.loadKDString("类型=本组织计划，受托组织生产，生产组织不能为空。", "InterCollaborTypeSaveOp_1", "bd-mpdm-opplugin"));
              // Each branch continues after its first error, so a record gets at most one message
              // from this validator.
              continue;
            }
            // Orgs are matched by their "id" values read as strings. For example, a product org
            // with id 100 and a create org with id 100 raise the second message.
            if (StringUtils.equals(productOrg.getString("id"), createorg.getString("id"))) {
              this.addErrorMessage(dataEntity,
                  ResManager.loadKDString("类型=本组织计划，受托组织生产，生产组织不能等于创建组织。", "InterCollaborTypeSaveOp_2", "bd-mpdm-opplugin"));
              continue;
            }
          } else if (StringUtils.equals(type, "B")) {
            // This mirrors the "A" branch, with the supply org in place of the product org.
            DynamicObject supplyOrg = baseData.getDynamicObject("supply_org");
            if (supplyOrg == null) {
              this.addErrorMessage(dataEntity,
                  ResManager.loadKDString("类型=本组织生产，受托组织供货，供货组织不能为空。", "InterCollaborTypeSaveOp_3", "bd-mpdm-opplugin"));
              continue;
            }
            if (StringUtils.equals(supplyOrg.getString("id"), createorg.getString("id"))) {
              this.addErrorMessage(dataEntity,
                  ResManager.loadKDString("类型=本组织生产，受托组织供货，供货组织不能等于创建组织。", "InterCollaborTypeSaveOp_4", "bd-mpdm-opplugin"));
              continue;
            }
          }
        }
      }
    });
  }
}
