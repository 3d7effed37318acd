INSERT INTO item (name) VALUES ('first'), ('${label}');
