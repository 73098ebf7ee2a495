#!/usr/bin/env bash
# Prepara esta máquina para rodar e testar o programa sem as SEFAZ, que não são alcançáveis aqui:
# material de chaves (keytool), configuração de exemplo, nomes das SEFAZ em /etc/hosts apontando
# para 127.0.0.1, o proxy tinyproxy (real, do Debian) e o substituto do serviço de status.
# Pode ser rodado de novo: só troca os processos que ele mesmo iniciou (pelos seus pids).
set -euo pipefail
cd "$(dirname "$0")"
RUN=$PWD/run
SENHA_SERVIDOR=servidor123
SENHA_CLIENTE=cliente123
PROXY_PORTA=8899
PROXY_USUARIO=nfe
PROXY_SENHA=proxy123
UF_PARALISADAS="43"
mkdir -p "$RUN/conf" "$RUN/conf-sem-servidor" "$RUN/saida"

if [ ! -f "$RUN/servidor.p12" ]; then
	rm -f "$RUN"/*.p12 "$RUN"/*.cer "$RUN"/conf*/NFeCacertsAll
	keytool -genkeypair -alias servidor -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=servico-status-substituto" \
		-storetype PKCS12 -keystore "$RUN/servidor.p12" -storepass "$SENHA_SERVIDOR"
	keytool -genkeypair -alias cliente -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Cliente NFe,O=SytaTra" \
		-storetype PKCS12 -keystore "$RUN/cliente.p12" -storepass "$SENHA_CLIENTE"
	keytool -genkeypair -alias cliente -keyalg RSA -keysize 2048 -startdate -400d -validity 30 -dname "CN=Cliente NFe Expirado,O=SytaTra" \
		-storetype PKCS12 -keystore "$RUN/cliente-expirado.p12" -storepass "$SENHA_CLIENTE"
	keytool -exportcert -alias servidor -keystore "$RUN/servidor.p12" -storepass "$SENHA_SERVIDOR" -file "$RUN/servidor.cer"
	keytool -exportcert -alias cliente -keystore "$RUN/cliente.p12" -storepass "$SENHA_CLIENTE" -file "$RUN/cliente.cer"
	# Cacerts com o certificado do servidor, e outro sem ele (só com o do cliente).
	keytool -importcert -noprompt -alias servidor -file "$RUN/servidor.cer" -storetype JKS \
		-keystore "$RUN/conf/NFeCacertsAll" -storepass changeit
	keytool -importcert -noprompt -alias outro -file "$RUN/cliente.cer" -storetype JKS \
		-keystore "$RUN/conf-sem-servidor/NFeCacertsAll" -storepass changeit
fi

# Configuração de exemplo: param_1 ... param_19 em Base64, na ordem que readXmlParam lê.
b64() { printf '%s' "$1" | base64 -w0; }
{
	echo "<ttDadosXMLLoader>"
	n=1
	for valor in 1 1 "$RUN/saida" "$RUN/saida" "$RUN/conf" localhost usuario senha "$RUN/cliente.p12" - \
		"$SENHA_CLIENTE" A1 - N N 127.0.0.1 "$PROXY_PORTA" "$PROXY_USUARIO" "$PROXY_SENHA"; do
		echo "	<param_$n>$(b64 "$valor")</param_$n>"
		n=$((n + 1))
	done
	echo "</ttDadosXMLLoader>"
} > "$RUN/exemplo.xml"

# Os nomes das SEFAZ que main chama passam a apontar para esta máquina.
for host in $(grep -o 'https://[^/"]*' ../src/main/java/SytaTra/NFeConsultaStatusServicoAll.java | cut -c9- | sort -u); do
	grep -qE "^127\.0\.0\.1[[:space:]]+$host\$" /etc/hosts || echo "127.0.0.1	$host" >> /etc/hosts
done

# Para o processo cujo pid está no arquivo e espera que ele saia, liberando a porta.
para() {
	[ -f "$1" ] || return 0
	local pid; pid=$(cat "$1")
	if kill "$pid" 2>/dev/null; then while kill -0 "$pid" 2>/dev/null; do sleep 0.2; done; fi
	rm -f "$1"
}

# Proxy HTTP real, com usuário e senha, que só deixa fazer CONNECT para a porta 443.
if ! command -v tinyproxy >/dev/null; then
	apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq tinyproxy >/dev/null
fi
para "$RUN/tinyproxy.pid"
touch "$RUN/tinyproxy.log" && chown nobody "$RUN/tinyproxy.log"
cat > "$RUN/tinyproxy.conf" <<FIM
User nobody
Group nogroup
Port $PROXY_PORTA
Listen 127.0.0.1
Timeout 60
LogFile "$RUN/tinyproxy.log"
LogLevel Connect
PidFile "$RUN/tinyproxy.pid"
MaxClients 20
Allow 127.0.0.1
BasicAuth $PROXY_USUARIO $PROXY_SENHA
ConnectPort 443
FIM
tinyproxy -c "$RUN/tinyproxy.conf"

# Substituto do serviço de status, com as UFs de UF_PARALISADAS respondendo 108.
para "$RUN/substituto.pid"
nohup java -Dfile.encoding=UTF-8 ServicoStatusSubstituto.java "$RUN/servidor.p12" "$SENHA_SERVIDOR" $UF_PARALISADAS > "$RUN/substituto.log" 2>&1 &
echo $! > "$RUN/substituto.pid"
for i in $(seq 60); do
	(exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/$PROXY_PORTA) 2>/dev/null && exit 0
	sleep 1
done
echo "os substitutos não responderam; veja $RUN/substituto.log e $RUN/tinyproxy.log" >&2
exit 1
