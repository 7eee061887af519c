#!/bin/sh
# Starts GreenMail standalone (com.icegreen:greenmail-standalone, from Maven Central) as the SMTP
# server of conf.properties: SMTP on localhost:3025, POP3 on 3110 and IMAP on 3143, with the mail
# login adapter / adapter. Every recipient gets a mailbox, read with its own address as login and password.
set -e
VERSAO=2.1.8
JAR="$HOME/.m2/repository/com/icegreen/greenmail-standalone/$VERSAO/greenmail-standalone-$VERSAO.jar"
[ -f "$JAR" ] || mvn -B -q dependency:get -Dartifact=com.icegreen:greenmail-standalone:$VERSAO -Dtransitive=false
exec java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.pop3 -Dgreenmail.setup.test.imap \
	-Dgreenmail.users=adapter:adapter@localhost -jar "$JAR"
