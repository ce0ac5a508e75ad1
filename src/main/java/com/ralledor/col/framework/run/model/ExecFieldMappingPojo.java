/*
 * Bundles the inputs of one field-mapping step: an inventory node, its paths, the mapping list, an
 * external id and two task flags. Lombok generates the accessors, equals, hashCode and toString;
 * for the boolean fields it names them, for example, isOltTrunk and setOltTrunk.
 */
package com.ralledor.col.framework.run.model;

import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.ExtId;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.FieldMapping;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Data
@Setter
@Getter
@EqualsAndHashCode
@ToString
public class ExecFieldMappingPojo {
        private InvNode invNode;
        private String path;
        private String srcPath;
        private List<FieldMapping> fieldMappings;
        private ExtId extId;
        private boolean isOltTrunk;
        private boolean isNeCollectorTask;
}
