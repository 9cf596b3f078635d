/*
 * Adds nothing to SyncmlValidator, so it offers exactly the same static checks.
 */
package com.talletia.zdm.sync.auth;

public class BasicValidator extends SyncmlValidator {
}
