// Stand-in for the host platform's design-time entity metadata: handed through to the grid column descriptions, nothing read from it.
package kd.bos.metadata.entity;

public class EntityMetadata {
}
