(class_definition name: (identifier) @def.name) @def.class @scope @chunk
(function_definition name: (identifier) @def.name) @def.function @scope @chunk

(call function: (identifier) @ref.call)
(call function: (attribute attribute: (identifier) @ref.call))
(class_definition superclasses: (argument_list (identifier) @ref.super))
