// Stand-in for the host platform: runs an operation's registered plug-ins and validators, as the host does.
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.orm.EntityStore;
import kd.bos.orm.ORM;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String opKey, DynamicObject[] entities, OperateOption option) {
        OperationResult result = new OperationResult();
        if (entities == null || entities.length == 0) {
            return result;
        }
        OperateOption operateOption = option == null ? OperateOption.create() : option;
        DynamicObjectType type = entities[0].getDataEntityType();
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        for (String className : type.getOperationPlugins(opKey)) {
            try {
                AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) Class.forName(className)
                        .getDeclaredConstructor().newInstance();
                plugIn.setOption(operateOption);
                plugIns.add(plugIn);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(className, e);
            }
        }
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        plugIns.forEach(plugIn -> plugIn.onPreparePropertys(prepareArgs));
        plugIns.forEach(plugIn -> plugIn.onAddValidators(validatorArgs));

        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (int i = 0; i < entities.length; i++) {
            valid.add(new ExtendedDataEntity(entities[i], i));
        }
        ValidateResultCollection validateResults = new ValidateResultCollection();
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            if (valid.isEmpty()) {
                break;
            }
            validator.initialize(operateOption, opKey, valid.toArray(new ExtendedDataEntity[0]),
                    new ValidateContext(validateResults));
            validator.validate();
            ValidateResult validateResult = validator.getValidateResult();
            validateResults.addValidateResult(validateResult);
            for (OperateErrorInfo info : validateResult.getAllErrorInfo()) {
                if (info.isError()) {
                    result.getAllErrorOrValidateInfo().add(info);
                    result.setSuccess(false);
                }
            }
            valid.removeAll(validator.getErrorEntities());
        }
        DynamicObject[] dataEntities = valid.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        if (dataEntities.length == 0) {
            return result;
        }
        plugIns.forEach(plugIn -> plugIn.beforeExecuteOperationTransaction(new BeforeOperationArgs(opKey, dataEntities)));
        Object snapshot = EntityStore.snapshot();
        try {
            plugIns.forEach(plugIn -> plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(opKey, dataEntities)));
            execute(opKey, type.getName(), dataEntities);
        } catch (RuntimeException e) {
            EntityStore.restore(snapshot);
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            return result;
        }
        for (DynamicObject dataEntity : dataEntities) {
            result.getSuccessPkIds().add(dataEntity.getPkValue());
        }
        plugIns.forEach(plugIn -> plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(opKey, dataEntities)));
        return result;
    }

    /**
     * A new record of versioned base data (metadata with boid and iscurrentversion) is stored as the
     * current version of its own business object; a record already stored keeps what it has.
     */
    private static void becomeCurrentVersion(String entityName, DynamicObject dataEntity) {
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        if (!properties.containsKey("boid") || !properties.containsKey("iscurrentversion")
                || EntityStore.loadById(entityName, dataEntity.getPkValue()) != null) {
            return;
        }
        if (dataEntity.getLong("id") == 0L) {
            dataEntity.set("id", ORM.create().genLongId(entityName));
        }
        if (dataEntity.getLong("boid") == 0L) {
            dataEntity.set("boid", dataEntity.getLong("id"));
        }
        if (dataEntity.get("iscurrentversion") == null) {
            dataEntity.set("iscurrentversion", Boolean.TRUE);
        }
    }

    private void execute(String opKey, String entityName, DynamicObject[] dataEntities) {
        switch (opKey) {
            case "save":
                for (DynamicObject dataEntity : dataEntities) {
                    if (dataEntity.get("status") == null) {
                        dataEntity.set("status", "A");
                    }
                    becomeCurrentVersion(entityName, dataEntity);
                }
                EntityStore.save(entityName, Arrays.asList(dataEntities));
                break;
            case "submit":
                for (DynamicObject dataEntity : dataEntities) {
                    dataEntity.set("status", "B");
                }
                EntityStore.save(entityName, Arrays.asList(dataEntities));
                break;
            case "delete":
                for (DynamicObject dataEntity : dataEntities) {
                    EntityStore.delete(entityName, dataEntity.getPkValue());
                }
                break;
            default:
                break;
        }
    }
}
