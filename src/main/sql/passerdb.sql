-- PasserDB: the cloud database the app reaches through JDBC (Conexion).
-- Column order follows the order of the app's inserts.
CREATE DATABASE IF NOT EXISTS PasserDB;
USE PasserDB;

CREATE TABLE IF NOT EXISTS Clientes (
    nombre_usuario VARCHAR(50) NOT NULL PRIMARY KEY,
    contrasena VARCHAR(50) BINARY NOT NULL,
    correo VARCHAR(100) NOT NULL
);
-- Passwords compare exactly, also in a database made before this column was binary.
ALTER TABLE Clientes MODIFY contrasena VARCHAR(50) BINARY NOT NULL;

CREATE TABLE IF NOT EXISTS DispServer (
    num_serie VARCHAR(30) NOT NULL PRIMARY KEY,
    tipo_disp VARCHAR(10) NOT NULL,
    indice INT NOT NULL,
    cliente VARCHAR(50) NOT NULL
);

CREATE TABLE IF NOT EXISTS Estadisticas (
    cliente VARCHAR(50) NOT NULL,
    fecha DATE NOT NULL,
    cantidad_total INT NOT NULL,
    trafico_max VARCHAR(20) NOT NULL,
    PRIMARY KEY (cliente, fecha)
);

CREATE TABLE IF NOT EXISTS EstadisticaHora (
    cliente VARCHAR(50) NOT NULL,
    fecha DATE NOT NULL,
    hora VARCHAR(5) NOT NULL,
    cantidad INT NOT NULL,
    PRIMARY KEY (cliente, fecha, hora)
);

CREATE USER IF NOT EXISTS 'DB_USER'@'localhost' IDENTIFIED BY 'DB_PASSWORD';
CREATE USER IF NOT EXISTS 'DB_USER'@'127.0.0.1' IDENTIFIED BY 'DB_PASSWORD';
GRANT SELECT, INSERT, UPDATE, DELETE ON PasserDB.* TO 'DB_USER'@'localhost';
GRANT SELECT, INSERT, UPDATE, DELETE ON PasserDB.* TO 'DB_USER'@'127.0.0.1';
FLUSH PRIVILEGES;
