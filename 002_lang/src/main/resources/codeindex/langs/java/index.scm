(package_declaration (scoped_identifier) @def.name) @def.module
(package_declaration (identifier) @def.name) @def.module

(class_declaration name: (identifier) @def.name) @def.class @scope @chunk
(record_declaration name: (identifier) @def.name) @def.class @scope @chunk
(interface_declaration name: (identifier) @def.name) @def.interface @scope @chunk
(enum_declaration name: (identifier) @def.name) @def.enum @scope @chunk
(method_declaration name: (identifier) @def.name) @def.function @chunk
(constructor_declaration name: (identifier) @def.name) @def.function @chunk
(field_declaration declarator: (variable_declarator name: (identifier) @def.name)) @def.variable

(method_invocation name: (identifier) @ref.call)
(object_creation_expression type: (type_identifier) @ref.call)
(superclass (type_identifier) @ref.super)
(super_interfaces (type_list (type_identifier) @ref.super))
