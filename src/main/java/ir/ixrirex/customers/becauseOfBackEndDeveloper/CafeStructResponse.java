/*
 * Wraps a response whose payload is a list of CafeStruct in the field data.
 */
package ir.ixrirex.customers.becauseOfBackEndDeveloper;

import ir.ixrirex.customers.structs.CafeStruct;

import java.util.List;

public class CafeStructResponse {
    public List<CafeStruct> data ;
}
