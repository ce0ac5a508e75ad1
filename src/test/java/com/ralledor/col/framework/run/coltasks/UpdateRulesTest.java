/*
 * Runs the update and memory hash update mapping rules on small CSV files in a per-test temp
 * folder. Each rule is unmarshalled by JAXB from XML written as a schema would hold it. Each test
 * first sets col.var.path under that folder, so any working files the rules write stay inside it.
 */
package com.ralledor.col.framework.run.coltasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.Mappingrule;
import com.ralledor.col.framework.run.model.InvNode;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXB;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The update and memory hash update rules, on mapping rules written as in a schema.
 */
class UpdateRulesTest {

    @TempDir
    Path dir;

    @BeforeEach
    void var() {
        System.setProperty("col.var.path", dir.resolve("var").toString());
    }

    @Test
    void updateFindsEachRowsMatchWhateverTheCompFileOrder() throws Exception {
        Path data = Files.writeString(Files.createDirectories(dir.resolve("invModel")).resolve("Port.csv"),
            "uuid,showname\np1,a\np2,b\n");
        // The inventory file lists p1 then p2, while the comparison file lists p2 then p1. A match
        // by position would therefore swap the names.
        Path comp = Files.writeString(dir.resolve("comp.csv"), "inv-Port.uuid,dev-port.portName\np2,B2\np1,A1\n");
        InvNode port = new InvNode();
        port.setName("Port");
        port.setProperty(List.of("showname"));
        port.setDataFilePath(data.toString());
        ExecRule rule = new ExecRule();
        rule.setMappingrule(rule("update", "<fieldMappings><fieldMapping exprtype=\"field-expr\" dstfield=\"showname\">"
            + "<fieldExpr space=\"devModel\" table=\"port\" field=\"portName\"/></fieldMapping></fieldMappings>"));

        // Returns 0 on success. Afterwards each uuid carries the portName of its own comparison
        // row (p1 gets A1, p2 gets B2), and showname comes first in the header.
        assertEquals(0, new MakeDataFile("ne-1", port, dir.toString()).execUpdateMapping(port, comp.toString(), rule, true));
        assertEquals(List.of("showname,uuid", "A1,p1", "B2,p2"), Files.readAllLines(data));
    }

    @Test
    void memoryHashUpdateSkipsAMappingWhoseFieldTheRightTableLacks() throws Exception {
        // The inventory header carries the inv-Port prefix, which the rewritten file no longer
        // has, as the expected uuid,nativeID header shows.
        Path data = Files.writeString(dir.resolve("Port.csv"), "inv-Port.uuid,inv-Port.nativeID\np1,7\n");
        Path dev = Files.writeString(dir.resolve("port.csv"), "dev-port.portIndex,dev-port.portName\n7,A7\n");
        // The join pairs inventory nativeID 7 with device portIndex 7. The second field mapping
        // reads portSlot, a column the device file does not have.
        Mappingrule rule = rule("memoryHashUpdate", "<filterExprs><joinConditions><joinCondition leftSpace=\"invModel\""
            + " leftTable=\"Port\" rightSpace=\"devModel\" rightTable=\"port\"><joinField type=\"equals\""
            + " leftField=\"nativeID\" rightField=\"portIndex\"/></joinCondition></joinConditions></filterExprs>"
            + "<fieldMappings><fieldMapping exprtype=\"field-expr\" dstfield=\"showname\"><fieldExpr space=\"devModel\""
            + " table=\"port\" field=\"portName\"/></fieldMapping><fieldMapping exprtype=\"field-expr\" dstfield=\"slot\">"
            + "<fieldExpr space=\"devModel\" table=\"port\" field=\"portSlot\"/></fieldMapping></fieldMappings>");

        assertEquals(0, MemoryHashUpdateUpdateUtil.memoryHashUpdate(
            Map.of("inv-Port", file(data), "dev-port", file(dev)), rule, data.toString()));
        // The matched row gets showname A7 from portName. The slot column is added but left empty
        // because the right table lacks portSlot; the rule still returns 0.
        assertEquals(List.of("uuid,nativeID,showname,slot", "p1,7,A7,"), Files.readAllLines(data));
    }

    /**
     * Wraps a rule body in a mappingrule element with the given action and an invModel Port
     * destination, then unmarshals it with JAXB.
     */
    private static Mappingrule rule(String action, String body) {
        return JAXB.unmarshal(new StringReader("<mappingrule action=\"" + action
            + "\" dstspace=\"invModel\" dsttable=\"Port\">" + body + "</mappingrule>"), Mappingrule.class);
    }

    /**
     * A CalcFile with only its path set. The map keys passed with it name each table as space
     * prefix plus table, such as inv-Port and dev-port.
     */
    private static CalcFile file(Path path) {
        CalcFile file = new CalcFile();
        file.setFilePath(path.toString());
        return file;
    }
}
