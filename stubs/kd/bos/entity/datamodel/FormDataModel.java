// Stand-in for the host platform: the data model of an open form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public class FormDataModel extends AbstractFormDataModel {
    public FormDataModel(DynamicObject dataEntity) {
        super(dataEntity);
    }
}
