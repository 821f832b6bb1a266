#!/bin/sh
# Prepara o ambiente de teste, como root (pode rodar mais de uma vez): instala os pacotes,
# sobe o MariaDB e o servidor SSH local (servidor de backup, usuário wd) e cria o banco de exemplo.
set -e
export DEBIAN_FRONTEND=noninteractive
apt-get update
apt-get install -y mariadb-server mariadb-client sshpass p7zip iputils-ping openssh-server
mkdir -p /run/sshd
ssh-keygen -A
pgrep -x sshd >/dev/null || /usr/sbin/sshd
pgrep -x mariadbd >/dev/null || service mariadb start
# Conta do servidor de backup, com a senha escrita em MidaTro.java
id wd >/dev/null 2>&1 || useradd -m -s /bin/sh wd
echo 'wd:SSH_PASSWORD_PLACEHOLDER' | chpasswd
# Banco de exemplo e dois usuários que o acessam por TCP: um com senha e um sem
mysql <<'SQL'
CREATE DATABASE IF NOT EXISTS escola;
CREATE TABLE IF NOT EXISTS escola.aluno (id INT PRIMARY KEY, nome VARCHAR(50));
INSERT IGNORE INTO escola.aluno VALUES (1, 'Ana Souza'), (2, 'Bruno Lima'), (3, 'Carla Dias');
CREATE USER IF NOT EXISTS 'wd'@'%' IDENTIFIED BY 'senhawd';
CREATE USER IF NOT EXISTS 'wdsemsenha'@'%';
GRANT SELECT, LOCK TABLES, SHOW VIEW ON escola.* TO 'wd'@'%', 'wdsemsenha'@'%';
SQL
# O programa só envia a um servidor de chave conhecida: a do servidor SSH local vai para o known_hosts do root
mkdir -p ~/.ssh
ssh-keygen -F 127.0.0.1 >/dev/null || ssh-keyscan 127.0.0.1 >> ~/.ssh/known_hosts
