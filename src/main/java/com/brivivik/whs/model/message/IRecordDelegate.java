/*
 * Declares no methods or constants, so implementing it adds only this type to a class.
 */
package com.brivivik.whs.model.message;

public interface IRecordDelegate {
}
