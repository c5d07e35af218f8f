-- Placeholder main script: the game's own Lua scripts are not part of this project.
-- Give another with -Dwild.main=/absolute/path/to/script.lua (see README).
print("main.lua: no game script is bundled")
