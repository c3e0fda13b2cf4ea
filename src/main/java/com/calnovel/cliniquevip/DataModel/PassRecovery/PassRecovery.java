/*
 * Declares an empty class with no fields or methods.
 */
package com.calnovel.cliniquevip.DataModel.PassRecovery;

public class PassRecovery {
}
