/*
 * Wraps a response whose payload is a list of SubMenuStruct in the field data.
 */
package ir.ixrirex.customers.becauseOfBackEndDeveloper;

import ir.ixrirex.customers.structs.SubMenuStruct;

import java.util.List;

public class SubMenuStructResponse {
    public List<SubMenuStruct> data ;
}
