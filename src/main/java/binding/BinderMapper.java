package binding;

/**
 * Base of the data-binding mappers that a module generates.
 */
public abstract class BinderMapper {
}
