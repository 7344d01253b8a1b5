/* Stand-in for the form platform: the kinds of metadata that MetadataDao reads. */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
