/*
 * Resolves a service implementation from a short name. A fixed table maps each name to a fully
 * qualified implementation class name, and the instance itself comes from TypesContainer. Callers
 * pass either a type, whose simple name becomes the key, or the key string directly. An unknown
 * key raises a RuntimeException instead of returning null.
 */
package kd.bd.mpdm.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 * @Description 服务工厂
 */
public class ServiceFactory {
    /**
     * Filled only by the static block below and only read afterwards. Keys are the names callers
     * use, values are class names handed to TypesContainer.
     */
    private static Map<String, String> serviceMap = new HashMap<>();

    static {
        // A repeated key replaces the earlier value, so the last put for a name decides which
        // class it resolves to.
        serviceMap.put("IMmcServConfigLoadService","kd.bd.mpdm.mservice.MmcServConfigLoadServiceImpl");
        serviceMap.put("IAtomServiceUtilsOp","kd.bd.mpdm.mservice.order.MftCloseOrderServiceImpl");//工单自动完成
        serviceMap.put("IWorkCardDataService","kd.bd.mpdm.mservice.workcard.WorkCardDataServiceImpl");
        serviceMap.put("IMPDMMftGenStocksUtils","kd.bd.mpdm.mservice.stock.MftStockServiceImpl");
        serviceMap.put("IMPDMOldMftGenStocksUtils","kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils");
        serviceMap.put("IMftOrderService","kd.bd.mpdm.mservice.order.MftOrderServiceImpl");//生产订单专用
        serviceMap.put("MpdmTransactUpgradeService","kd.bd.mpdm.mservice.upgrade.MpdmTransactUpgradeService");//事务类型升级
        serviceMap.put("OrderBookDateService","kd.bd.mpdm.mservice.order.OrderBookDateServiceImpl"); //订单排期专用
        serviceMap.put("CardCircuitBreakerService", "kd.bd.mpdm.mservice.workcard.CardCircuitBreakerServiceImpl");//熔断规则代理服务
        serviceMap.put("OrderAutoFullData", "kd.bd.mpdm.opplugin.manufacturemodel.OrderAutoFillDateServiceImpl");//自动填充日期
        serviceMap.put("MpdmTransaoutUpgradeService","kd.bd.mpdm.mservice.upgrade.MpdmTransaoutUpgradeService");//事务类型升级
        serviceMap.put("LockInfoImportService","kd.bd.mpdm.mservice.mro.lockinfo.LockInfoServiceImpl");
        serviceMap.put("MpdmTransaoutUpgradeService","kd.bd.mpdm.mservice.upgrade.MpdmTransaoutUpgradeService");//事务类型升级
        serviceMap.put("ApplicableruleValService","kd.bd.mpdm.mservice.workcard.ApplicableruleValServiceImpl");
        serviceMap.put("DockTypeService","kd.bd.mpdm.mservice.workcard.DockTypeServiceImpl");
        serviceMap.put("FileCodeRuleService","kd.bd.mpdm.mservice.workcard.FileCodeRuleServiceImpl");//工艺文件管理规则
        serviceMap.put("StateService","kd.bd.mpdm.business.state.mservice.StateServiceImpl");
        serviceMap.put("IMrTypeConfigModelService","kd.bd.mpdm.mservice.mrtype.MrTypeConfigModelServiceImpl");//mrp类型方案-客户维度获取
        serviceMap.put("IFilterPersonService","kd.bd.mpdm.mservice.person.FilterPersonServiceImpl");//过滤人员服务
		serviceMap.put("IEngineEquipTypeService","kd.bd.mpdm.mservice.mrtype.EngineEquipTypeServiceImpl");
		serviceMap.put("IProjectConvertService","kd.bd.mpdm.mservice.project.ProjectConvertServiceImpl");
        serviceMap.put("IndustryDataService","kd.bd.mpdm.mservice.workcard.IndustryDataServiceImpl");//查找工业服务
    }
    public ServiceFactory() {
    }

    /**
     * Only the simple name is used, so the package is ignored: passing a type named
     * IMftOrderService resolves to MftOrderServiceImpl. The cast is unchecked, so a mismatched
     * implementation fails with a ClassCastException where the caller assigns the result.
     */
    public static <T> T getService(Class<T> clazz) {
        return (T) getService(clazz.getSimpleName());
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        if (className == null) {
            // The localized template is loaded by key ServiceFactory_1 and its %1$s is filled with
            // the requested name.
            throw new RuntimeException(String.format(ResManager.loadKDString("%1$s对应的服务实现未找到", "ServiceFactory_1", "bd-mpdm-servicehelper", new Object[0]), serviceName));
        } else {
            // The class name is resolved by TypesContainer, keyed by that name.
            return TypesContainer.getOrRegisterSingletonInstance(className);
        }
    }
}
