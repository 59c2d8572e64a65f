// Stand-in for the SDK's import configuration: the main entity of an import.
package kd.sdk.swc.hsas.common.entity;

public class ImportEntityRel {

    private ImportEntity mainEntity;

    public ImportEntity getMainEntity() {
        return mainEntity;
    }

    public void setMainEntity(ImportEntity mainEntity) {
        this.mainEntity = mainEntity;
    }
}
