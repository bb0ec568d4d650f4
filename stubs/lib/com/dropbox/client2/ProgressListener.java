// Stands in for the Dropbox SDK v1 (no registry serves it): upload progress listener type (only passed as null).
package com.dropbox.client2;

public abstract class ProgressListener {
}
