/*
 * Declares an empty package-private class with no members.
 */
package com.welnomex.archiveagent.common;

class DeleteDataClosure {
}
