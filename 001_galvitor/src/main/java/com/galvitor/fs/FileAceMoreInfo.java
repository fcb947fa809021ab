/*
 * Carries one inherit flag, true until setInherit changes it.
 */
package com.galvitor.fs;

public class FileAceMoreInfo {
        private boolean inherit = true;

	public void setInherit(boolean inherit) {
		this.inherit = inherit;
	}

        public boolean getInherit() {
		return this.inherit;
	}
}
