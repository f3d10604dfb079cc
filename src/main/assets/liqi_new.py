# The game protocol module the backend imports; it is generated from the protocol definitions.
