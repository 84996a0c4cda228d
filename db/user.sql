-- The database user of the program and its tests; the databases are created at start.
CREATE USER IF NOT EXISTS 'galromex'@'localhost' IDENTIFIED BY 'galromex';
CREATE USER IF NOT EXISTS 'galromex'@'127.0.0.1' IDENTIFIED BY 'galromex';
GRANT ALL PRIVILEGES ON *.* TO 'galromex'@'localhost';
GRANT ALL PRIVILEGES ON *.* TO 'galromex'@'127.0.0.1';
FLUSH PRIVILEGES;
